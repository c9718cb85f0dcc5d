/*
 * Drives the farm scene's board directly. Each test builds a fresh board of a mode and level with
 * board and lays out columns. It then either presses keys, with settle after each one until the
 * board is idle, or calls update a set number of times. It checks heights, cells, per-kind
 * tallies, the global score and the private state, which is read by reflection. In the clears
 * traced below, each cleared cell adds 10 to the score.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The board rules, on the farm's own GameBoard. The canvas stays on the sound prompt, so only the
 * test ticks the board.
 */
public class GameBoardTest {
    MenuScreen2 farm;
    GameBoard board;

    @Before
    public void farm() {
        // Every test takes the board owned by the farm scene, so the farm's mode and level, set in
        // board, apply to it.
        farm = Midlet.start().getFarmScene();
        board = farm.getBoard();
    }

    /** A fresh board of the mode and level, emptied but for a filler column that never matches. */
    void board(int mode, int level) {
        farm.setMode((byte) mode);
        farm.setLevel(level);
        board.startGame();
        // Clearing effects and every height after startGame leaves only what the test lays out,
        // plus the filler in column 6.
        board.getEffects().removeAllElements();
        for (int col = 0; col < 7; col++) {
            board.getColumnHeights()[col] = 0;
        }
        Midlet.column(board, 6, 3, 4, 3, 4, 3, 4, 3);
        // Reset after startGame, so each check of GameConstants.score counts only the test's own
        // clears.
        GameConstants.score = 0;
    }

    static Object field(GameBoard board, String name) throws Exception {
        Field field = GameBoard.class.getDeclaredField(name);
        // GameBoard's fields are private; callers cast the result to Byte or Boolean to match the
        // field they read.
        field.setAccessible(true);
        return field.get(board);
    }

    static void set(GameBoard board, String name, int value) throws Exception {
        Field field = GameBoard.class.getDeclaredField(name);
        field.setAccessible(true);
        // Uses setByte, so only byte fields can be written, and the value is cut to a byte first.
        field.setByte(board, (byte) value);
    }

    /** Ticks the board until it has stood idle, with nothing animating, for a few ticks. */
    void settle() throws Exception {
        // i counts ticks and idle counts consecutive still ticks. One busy tick resets idle to 0,
        // and more than 1000 ticks fails the test.
        for (int i = 0, idle = 0; idle < 5; i++) {
            if (i > 1000) {
                throw new AssertionError("the board does not settle");
            }
            board.update(farm);
            // Each tick also paints and pauses, since combo animations end by wall-clock time
            // rather than by tick count.
            Midlet.paint(farm);
            Midlet.pause(2);
            boolean still = ((Byte) field(board, "state")).byteValue() == 0 && !((Boolean) field(board, "pendingMove"))
                    && board.getEffects().isEmpty() && board.getCombos().isEmpty();
            idle = still ? idle + 1 : 0;
        }
    }

    void keys(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            // Settling after every key means each key acts on a board at rest, with no clear or
            // animation still running.
            board.onKey(farm, keys[i]);
            settle();
        }
    }

    int count(int kind) {
        int n = 0;
        for (int col = 0; col < 7; col++) {
            // Cells at or above a column's height are not part of the board, so they are not
            // counted.
            for (int row = 0; row < board.getColumnHeights()[col]; row++) {
                n += board.getGrid()[col][row] == kind ? 1 : 0;
            }
        }
        return n;
    }

    static final int LEFT = GameConstants.KEY_LEFT, RIGHT = GameConstants.KEY_RIGHT;
    static final int GRAB = GameConstants.KEY_DOWN, DROP = GameConstants.KEY_UP;

    @Test
    public void grabTakesTheBottomRunUpToFourAndTheDropClearsAGroup() throws Exception {
        board(0, 1);
        // Columns are listed from row 0. The grab takes the trailing run, here the three 1s, and
        // leaves the 2.
        Midlet.column(board, 0, 2, 1, 1, 1);
        Midlet.column(board, 1, 1, 3, 1, 1);
        Midlet.column(board, 2, 3, 4, 3, 4, 3, 4, 3, 4, 3);
        keys(DROP); // nothing to send up
        assertEquals(4, board.getColumnHeights()[0]);
        keys(GRAB);
        assertEquals(1, board.getColumnHeights()[0]);
        keys(GRAB); // a 2 is not the kind in hand
        assertEquals(1, board.getColumnHeights()[0]);
        // Of column 1's two trailing 1s only one is taken, so its height goes from 4 to 3.
        keys(RIGHT, GRAB); // three in hand leave room for one more
        assertEquals(3, board.getColumnHeights()[1]);
        keys(RIGHT); // 9 high with 4 in hand is too tall to stand under
        // The drop lands on column 1: 1, 3, 1 plus four 1s makes a run of five. It clears for a
        // tally of 5 and 5 × 10 = 50 points, leaving 1, 3.
        keys(DROP);
        assertEquals(2, board.getColumnHeights()[1]);
        assertEquals(9, board.getColumnHeights()[2]);
        assertEquals(5, board.getScores()[1]);
        assertEquals(50, GameConstants.score);
    }

    @Test
    public void rottenCellsTurnTheirGroupIntoALoss() throws Exception {
        board(0, 1);
        Midlet.column(board, 0, 3, 11, 1);
        Midlet.column(board, 1, 4, 1, 1);
        board.getScores()[1] = 10;
        GameConstants.score = 100;
        // Two 1s from column 1 turn 3, 11, 1 into three 1s. That group and its rotten 11 are four
        // cells taken off: the tally goes from 10 to 6 and the score from 100 to 60, leaving only
        // the 3.
        keys(RIGHT, GRAB, LEFT, DROP);
        assertEquals(1, board.getColumnHeights()[0]);
        assertEquals(6, board.getScores()[1]);
        assertEquals(60, GameConstants.score);
        board.getScores()[1] = 2;
        Midlet.column(board, 0, 3, 11, 11, 1);
        Midlet.column(board, 1, 4, 1);
        // Two 1s with two rotten cells: the tally ends at 0 and the score drops from 60 to 20.
        keys(RIGHT, GRAB, LEFT, DROP);
        assertEquals(0, board.getScores()[1]);
        assertEquals(20, GameConstants.score);
    }

    @Test
    public void aCascadeScoresTimesItsChain() throws Exception {
        board(0, 1);
        Midlet.column(board, 0, 3, 1, 1);
        Midlet.column(board, 1, 4, 1, 2, 2, 2);
        Midlet.column(board, 2, 4, 2);
        Midlet.column(board, 3, 4, 1);
        // The 1 from column 3 makes three 1s in column 0. With the 1 beside them in column 1 they
        // form four, worth 40. Column 1 closes up to 4, 2, 2, 2, so its 2s meet column 2's 2 in a
        // second group of four, scored at chain 2: 4 × 10 × 2 = 80.
        keys(RIGHT, RIGHT, RIGHT, GRAB, LEFT, LEFT, LEFT, DROP);
        assertEquals(4, board.getScores()[1]);
        assertEquals(4, board.getScores()[2]);
        assertEquals(40 + 80, GameConstants.score);
        assertEquals(1, board.getColumnHeights()[1]);
        assertEquals(1, board.getColumnHeights()[2]);
    }

    @Test
    public void aStoneCracksAtOneClearAndBreaksAtTheNext() throws Exception {
        board(0, 1);
        Midlet.column(board, 0, 9, 1, 1, 1);
        Midlet.column(board, 1, 2, 2, 2);
        Midlet.column(board, 3, 4, 1);
        Midlet.column(board, 4, 3, 2);
        // Four 1s clear beside the stone 9, which becomes 10 and stays as the only cell of column
        // 0.
        keys(RIGHT, RIGHT, RIGHT, GRAB, LEFT, LEFT, LEFT, DROP);
        assertEquals(1, board.getColumnHeights()[0]);
        assertEquals(10, board.getGrid()[0][0]);
        // The 2 from column 4 lands on the cracked stone beside column 1's three 2s. Those four
        // clear, the stone breaks and empties column 0, and only the four 2s are tallied.
        keys(RIGHT, RIGHT, RIGHT, RIGHT, GRAB, LEFT, LEFT, LEFT, DROP);
        assertEquals(0, board.getColumnHeights()[0]);
        assertEquals(4, board.getScores()[2]);
    }

    @Test
    public void bombsNextToAClearSweepTheirRowOrColumnAndCreditTheCells() throws Exception {
        board(0, 1);
        Midlet.column(board, 0, 3, 1, 1, 1);
        Midlet.column(board, 1, 4, 19, 2, 3);
        Midlet.column(board, 2, 4, 2);
        Midlet.column(board, 3, 3);
        Midlet.column(board, 4, 2, 1);
        Midlet.column(board, 5, 4);
        keys(RIGHT, RIGHT, RIGHT, RIGHT, GRAB, LEFT, LEFT, LEFT, LEFT, DROP);
        // The cars sweep every column from the bomb's row down: 2, 3 of column 1, 2 of column 2
        // and 4, 3, 4, 3, 4, 3 of the filler.
        for (int col = 0; col < 7; col++) {
            assertEquals(1, board.getColumnHeights()[col]);
        }
        assertEquals(4, board.getScores()[1]);
        assertEquals(2, board.getScores()[2]);
        assertEquals(4, board.getScores()[3]);
        assertEquals(3, board.getScores()[4]);

        board(0, 1);
        Midlet.column(board, 0, 1, 1, 1);
        Midlet.column(board, 1, 4, 20, 3, 4);
        Midlet.column(board, 3, 4, 1);
        // The four 1s touch bomb 20 in column 1, which clears its whole column, including the 4
        // above it. Its 4, 3, 4 tally two 4s and one 3, while the filler in column 6 keeps all 7
        // cells.
        keys(RIGHT, RIGHT, RIGHT, GRAB, LEFT, LEFT, LEFT, DROP);
        assertEquals(0, board.getColumnHeights()[1]);
        assertEquals(7, board.getColumnHeights()[6]);
        assertEquals(2, board.getScores()[4]);
        assertEquals(1, board.getScores()[3]);

        // Bombs dropping side by side, after the ones above, each play the whole drop: three ticks.
        board(0, 1);
        board.addEffect((byte) 2, (byte) 0, BombAnimation.MODE_VERTICAL);
        board.addEffect((byte) 4, (byte) 0, BombAnimation.MODE_VERTICAL);
        for (int tick = 1; tick <= 4; tick++) {
            board.update(farm);
            for (int i = 0; i < 2; i++) {
                // tick / 4 is 0 for ticks 1 to 3 and 1 at tick 4, so both bombs must advance in
                // step.
                assertEquals(tick / 4, ((BombAnimation) board.getEffects().elementAt(i)).elapsed);
            }
        }
    }

    @Test
    public void aStarTakesItsColourAndClearsEveryCellOfIt() throws Exception {
        board(0, 1);
        Midlet.column(board, 0, 1, 1, 1);
        Midlet.column(board, 1, 2, 29, 3, 4);
        Midlet.column(board, 2, 2, 3, 4, 1);
        Midlet.column(board, 3, 4, 1);
        // The checks below do not assume which kind the star takes; they look for the one kind
        // whose count drops to zero.
        board.starColor = 1;
        keys(RIGHT, RIGHT, RIGHT, GRAB, LEFT, LEFT, LEFT);
        // Counted with the grabbed 1 in hand, so column 3's 1 is already off the board.
        int[] before = new int[5];
        for (int kind = 1; kind <= 4; kind++) {
            before[kind] = count(kind);
        }
        before[1] -= 3; // the three in column 0 go with the group the drop makes
        keys(DROP);
        assertEquals(0, count(29));
        int picked = 0;
        for (int kind = 1; kind <= 4; kind++) {
            if (count(kind) == 0) {
                assertEquals("only one colour is cleared", 0, picked);
                picked = kind;
            } else {
                assertEquals(before[kind], count(kind));
            }
        }
        // The star counts as its colour; kind 1 also has the group's four.
        assertEquals(before[picked] + 1 + (picked == 1 ? 4 : 0), board.getScores()[picked]);

        // On a level of kinds 5 to 8 the star shows those colours, not kinds 1 to 4.
        board(0, 10);
        // With the filler gone, the star in column 0 is the only cell on the board.
        board.getColumnHeights()[6] = 0;
        Midlet.column(board, 0, 29);
        board.starColor = 1;
        Field vegetables = ImageCache.class.getDeclaredField("vegetables");
        vegetables.setAccessible(true);
        for (int tick = 0; tick < 8; tick++) {
            // The cache is emptied before each paint and update, so any image of kinds 1 to 4
            // loaded during that tick would show in slots 0 to 3.
            ImageCache.getInstance().clearVegetables();
            Midlet.paint(farm);
            board.update(farm);
            for (int kind = 1; kind <= 4; kind++) {
                assertNull(((Object[]) vegetables.get(ImageCache.getInstance()))[kind - 1]);
            }
        }
    }

    @Test
    public void rowsArriveEachTickWhenFewAreLeftElsePeriodicallyAndOverflowLoses() throws Exception {
        board(0, 1);
        board.getColumnHeights()[6] = 3;
        // Column 6 at 3 with every other column empty leaves few cells, so one update adds a row:
        // column 6 goes from 3 to 4 and column 0 from 0 to 1.
        board.update(farm);
        assertEquals(4, board.getColumnHeights()[6]);
        assertEquals(1, board.getColumnHeights()[0]);
        Midlet.column(board, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2);
        // With ten cells in column 0, no row arrives through 298 ticks in all; one arrives within
        // the next four.
        for (int i = 0; i < 296; i++) {
            board.update(farm);
        }
        assertEquals(10, board.getColumnHeights()[0]);
        for (int i = 0; i < 4; i++) {
            board.update(farm);
        }
        // The periodic row came after the check, so the stage goes on till the next one.
        assertEquals(11, board.getColumnHeights()[0]);
        assertTrue(board.canInteract());
        // The next periodic row, within 300 more ticks, overflows the full column and loses the
        // stage.
        for (int i = 0; i < 300; i++) {
            board.update(farm);
        }
        assertEquals(GameBoard.STATE_LOST, state());
    }

    /** Sets the goal's counters on a fresh board of mode 0 and says whether the stage is won. */
    boolean wins(int level, String counter, int value, int... tallies) throws Exception {
        board(0, level);
        if (counter != null) {
            set(board, counter, value);
        }
        for (int i = 0; i < tallies.length; i += 2) {
            // The arguments after value are pairs of kind and tally; 1, 20 sets kind 1 to 20, and
            // a pair 0, 0 only writes slot 0.
            board.getScores()[tallies[i]] = (short) tallies[i + 1];
        }
        board.update(farm);
        return state() == GameBoard.STATE_WIN;
    }

    byte state() throws Exception {
        return ((Byte) field(board, "state")).byteValue();
    }

    @Test
    public void eachLevelOfTheLevelModeHasItsGoal() throws Exception {
        assertFalse(wins(1, null, 0, 1, 19));
        assertTrue(wins(1, null, 0, 1, 20));
        // On level 2, a last kind of 1 wins once the streak, set on the same board, reaches 10; a
        // last kind of 2 ends the stage lost.
        assertFalse(wins(2, "lastKind", 1, 0, 0));
        set(board, "streak", 10);
        board.update(farm);
        assertEquals(GameBoard.STATE_WIN, state());
        assertFalse(wins(2, "lastKind", 2, 0, 0)); // another kind breaks the streak
        assertEquals(GameBoard.STATE_LOST, state());
        // Levels 3, 6, 9 and 11 check a counter of rotten cells, big matches or combos; levels 4,
        // 5, 8 and 10 check tallies, and level 5 needs 18 of kind 4, not 17, along with 3 of kind
        // 3.
        assertTrue(wins(3, "rottenCount", 10));
        assertTrue(wins(4, null, 0, 1, 3, 2, 18));
        assertFalse(wins(5, null, 0, 3, 3, 4, 17));
        assertTrue(wins(5, null, 0, 3, 3, 4, 18));
        assertTrue(wins(6, "bigMatches", 20));
        // Level 7 wants exactly 20 of each kind 1 to 4: 21 of kind 1 fails, and kind 1's tally is
        // then found at 0.
        assertTrue(wins(7, null, 0, 1, 20, 2, 20, 3, 20, 4, 20));
        assertFalse(wins(7, null, 0, 1, 21, 2, 20, 3, 20, 4, 20));
        assertEquals(0, board.getScores()[1]);
        assertTrue(wins(8, null, 0, 8, 20));
        assertTrue(wins(9, "comboCount", 20));
        assertTrue(wins(10, null, 0, 5, 20, 6, 20, 7, 20, 8, 20));
        assertFalse(wins(11, "rottenCount", 19));
        assertTrue(wins(11, "rottenCount", 20));
    }

    @Test
    public void theCountModeNeedsEveryTallyOfItsLevel() throws Exception {
        // Count mode, level 3: 29 of kind 4 keeps the stage going, and canInteract turns false
        // once all four kinds reach 30.
        board(1, 3);
        for (int kind = 1; kind <= 4; kind++) {
            board.getScores()[kind] = 30;
        }
        board.getScores()[4] = 29;
        board.update(farm);
        assertTrue(board.canInteract());
        board.getScores()[4] = 30;
        board.update(farm);
        assertFalse(board.canInteract());

        // Level 6 also needs kinds 5 to 8, so 45 of kinds 1 to 4 alone is not enough.
        board(1, 6);
        for (int kind = 1; kind <= 4; kind++) {
            board.getScores()[kind] = 45;
        }
        board.update(farm);
        assertTrue(board.canInteract());
        for (int kind = 5; kind <= 8; kind++) {
            board.getScores()[kind] = 45;
        }
        board.update(farm);
        assertFalse(board.canInteract());
    }

    @Test
    public void theRankingModeEndsAtOverflowAndRanksABestTallyOfAHundred() throws Exception {
        // A ranking round needs a player name, as StageStartScreen shows, so one is set first.
        GameConstants.playerName = "阿明";
        ScoreScreen ranking = Midlet.canvas.getRankingScene();
        for (int round = 0; round < 2; round++) {
            board(2, 1);
            board.getScores()[2] = 99;
            board.getScores()[4] = (short) (round == 0 ? 60 : 150);
            // Column 0 holds 11 cells, so the next periodic row within 300 ticks overflows and
            // ends the round.
            Midlet.column(board, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1);
            for (int i = 0; i < 300; i++) {
                board.update(farm);
            }
            if (round == 0) {
                // Round 0's best tally is 99 of kind 2, under a hundred, so the round is lost and
                // nothing is ranked.
                assertEquals(GameBoard.STATE_LOST, state());
                assertEquals(-1, GameConstants.rankingKind);
                assertEquals(0, ranking.count);
            } else {
                // Round 1's 150 of kind 4 wins, and the entry records that tally and its kind.
                assertEquals(GameBoard.STATE_WIN, state());
                assertEquals(4, GameConstants.rankingKind);
                assertEquals(1, ranking.count);
                assertEquals("阿明", ranking.names[0]);
                assertEquals(150, ranking.scores[0]);
                assertEquals(4, ranking.kinds[0]);
            }
        }
    }
}
