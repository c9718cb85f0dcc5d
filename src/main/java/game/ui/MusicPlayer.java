/*
 * Holds one shared MIDI player. getInstance returns the single instance, createPlayer frees any
 * previous player before building a new one from a resource, and stop, resume and release act on
 * whichever player is current. The public volume (0 to 10) and playing fields are shared with the
 * screens, which change them directly and then call applyVolume or release.
 */
package game.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
	public static byte MUSIC_TITLE = 0;
	public static byte MUSIC_GAME = 1;
	private static MusicPlayer instance;
	private String musicPath = "/sound/music";
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * Starts at 5, a VolumeControl level of 50; every setLevel call here uses volume * 10.
	 */
	public byte volume;
	public boolean playing = false;
    private MusicPlayer() {
        this.volume = 5;
    }

    public int getPlayerState() {
        return this.player.getState();
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }

        return instance;
    }

    /**
     * Builds the resource name from the id, so id 1 gives /sound/music1.mid. realize must come
     * before getControl, since MMAPI exposes controls only on a realized player, and prefetch
     * readies the player so start can begin quickly. On an exception the id is printed and
     * whatever player exists is returned, possibly null.
     */
    public Player createPlayer(int musicId, int loopCount) {
        if (this.player != null) {
            this.release();
        }

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.musicPath + musicId + ".mid"), "audio/midi");
            this.player.realize();
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.volumeControl.setLevel(this.volume * 10);
            this.player.setLoopCount(loopCount);
            this.player.prefetch();
        } catch (Exception e) {
            System.out.println(this.musicPath + "    :    " + musicId);
            e.printStackTrace();
        }

        return this.player;
    }

    /**
     * Falls back to an endlessly looping title track when no player exists.
     */
    public Player getPlayer() {
        if (this.player == null) {
            return this.createPlayer(MUSIC_TITLE, -1);
        } else {
            return this.player;
        }
    }

    public void applyVolume() {
        this.volumeControl.setLevel(this.volume * 10);
    }

    public void play(int musicId, int loopCount) {
        try {
            this.createPlayer(musicId, loopCount).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = true;
    }

    /**
     * stop keeps the player's resources, so resume continues from where it stopped. release
     * instead stops, deallocates and closes the player, and clears playing.
     */
    public void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void resume() {
        if (this.player != null) {
            try {
                this.player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void release() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playing = false;
    }
}
