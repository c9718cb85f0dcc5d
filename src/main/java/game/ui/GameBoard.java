/*
 * Runs a column-stacking match game on a 7-column by 11-row board stored as grid[col][row], with
 * columnHeights giving how many cells of each column are filled from row 0. Row 0 is drawn at the
 * top of the screen and index height-1 is the tile drawn nearest the player's car. update() is
 * called once per tick and steps a state machine: the player grabs same-kind tiles off a column
 * (PICK), parks them in the stash (RESET, then IDLE), and later drops the stash onto a column
 * (SETTLE, then DROP). resolveSwap or resolveMatches then flood-fill groups of four or more into
 * matchBuffer, the groups animate as pieces (CLEAR), and the board is checked again until nothing
 * matches. spawnTick inserts new rows at row 0 and checkOverflow ends the round. The per-kind
 * scores, GameConstants.score and the counters feed isGoalMet, and paint draws everything from the
 * same fields.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 消除游戏的核心棋盘逻辑。
 *
 * <p>管理 7 列 x 11 行的方块网格、状态机、匹配消除检测（四向洪水填充）、
 * 暂存区、特殊方块以及棋盘和界面的绘制。</p>
 *
 * <p>状态：idle(0)、pick(1)、settle(2)、clear(3)、drop(4)、reset(5)、
 * lost(6)、win(7)、bonus(8)。</p>
 */
public class GameBoard {

	/** 关卡 2 中连消的颜色被打断时置位，随后判负 */
	private static boolean chainBroken = false;

	// ----------------------------------------------------------------
	// 常量 (constants)
	// ----------------------------------------------------------------
	public static final short TICK_WRAP = 20000;
	/**
	 * A row is forced every TICK_PERIOD ticks. Once tickCounter reaches TICK_WRAP, fastMode
	 * switches the period to TICK_PERIOD_FAST for the rest of the round.
	 */
	public static final short TICK_PERIOD = 300;
	public static final short TICK_PERIOD_FAST = 220;
	/**
	 * Also serves as the number of active tile kinds, the capacity of the held and stash buffers,
	 * and the number of neighbour directions walked by floodFill and resolveCell.
	 */
	public static final short VISIBLE_COLUMNS = 4;
	/**
	 * In mode 2 the best single-kind tally must reach this value to win when the board overflows.
	 * Divided by 10, it is the target for levels 2 and 3.
	 */
	private static final byte CHANCE_BASE = 100;

	public static final byte STATE_IDLE = 0;
	public static final byte STATE_PICK = 1;
	public static final byte STATE_SETTLE = 2;
	public static final byte STATE_CLEAR = 3;
	public static final byte STATE_DROP = 4;
	public static final byte STATE_RESET = 5;
	public static final byte STATE_LOST = 6;
	public static final byte STATE_WIN = 7;
	public static final byte STATE_BONUS = 8;

	public static final byte KIND_LIMIT = 24;
	public static final byte ICON_BONUS_ROW = 15;
	/**
	 * Capacity of the adjCells array that floodFill fills with neighbouring stones, so one group
	 * records at most six of them.
	 */
	public static final byte ICON_LIMIT = 6;

	// ----------------------------------------------------------------
	// 字段 - 对象引用
	// ----------------------------------------------------------------
	public final byte stage;
	public MenuScreen2 game;
	private Image background;
	private Image okImage;
	/**
	 * Holds GridCell animations of removed tiles, which are advanced and painted only in
	 * STATE_CLEAR.
	 */
	private Vector pieceList;
	/**
	 * Holds running BombAnimation objects. While it is non-empty, keys are ignored and spawning
	 * and win checks are held back.
	 */
	private Vector effectList;
	/**
	 * Holds ComboAnim objects. The cells of each one are scored by applyClears when its animation
	 * finishes.
	 */
	private Vector comboList;
	public AnimationSprite carSprite;
	public AnimationSprite winSprite;
	public AnimationSprite loseSprite;
	public AnimationSprite verticalBombSprite;

	// ----------------------------------------------------------------
	// 字段 - 计数器 (counters)
	// ----------------------------------------------------------------
	private int tickCounter;

	// ----------------------------------------------------------------
	// 字段 - 数组
	// ----------------------------------------------------------------
	private short[] scores;

	// [col][row] 列优先：grid[col][row]
	private byte[][] grid;
	// 每列有多少方块
	private byte[] columnHeights;

	// 迷你栈缓冲区 (mini-stack buffers)
	private byte[] heldTiles;
	/**
	 * heldTiles holds the tiles lifted from the cursor column and stashTiles holds the ones parked
	 * under the car. grabColumn stops once heldCount + stashCount reaches 4, so four slots each
	 * are enough for ordinary grabs.
	 */
	private byte[] stashTiles;

	// ----------------------------------------------------------------
	// 字段 - 状态 (state)
	// ----------------------------------------------------------------
	private short bestScore;
	private byte heldCount;
	/**
	 * Row index of the moving held stack during PICK and SETTLE. After a drop it marks the landing
	 * point, and -1 means no player drop is pending, so dropOrSettle scans the whole board
	 * instead.
	 */
	private byte cursorRow;
	/**
	 * The kind being carried. For ordinary tiles this is the value % 10, so a rotten 16 is held as
	 * kind 6. Bombs and stars keep their raw value.
	 */
	private byte heldKind;
	private byte stashCount;
	/**
	 * Written by floodFill as the size of the group just filled. It is shared by isSafeMove,
	 * resolveMatches and resolveSwap, so each caller zeroes it before the fill.
	 */
	private byte matchLength;
	private byte cursorCol;
	private byte state;
	private byte comboCount;
	/**
	 * Score multiplier for full-board passes. It rises with each matched group and each
	 * clearMatches call, and returns to 0 when a pass finds nothing.
	 */
	private byte chainLevel;
	private byte bigMatches;
	private byte rottenCount;
	/**
	 * lastKind and streak track consecutive matched tiles of one raw value across groups. Level 2
	 * of mode 0 compares them in isGoalMet.
	 */
	private byte lastKind;
	private byte streak;
	private byte adjCount;
	/**
	 * Number of paint calls that still show the corner flash. It is set to 6 on each full-board
	 * match.
	 */
	private byte flashTimer;
	/**
	 * 0 means no star is on the board. Values 1 to 4 pick the active kind the star currently
	 * counts as (starColor - 1 + colour base), and update() cycles the value.
	 */
	public byte starColor;
	/**
	 * Kind that clearMatches removes from the whole board. It is set when a star is placed or
	 * triggered and reset to 0 afterwards.
	 */
	public byte pickedKind;
	private byte starTicks;
	private boolean fastMode;
	/**
	 * Set by resolveCell when a cleared tile touches a star. The next IDLE tick then runs
	 * clearMatches for pickedKind.
	 */
	private boolean pendingMove;
	/**
	 * Selects colour base 1 (kinds 1–4) instead of 5 (kinds 5–8).
	 */
	private boolean hardMode;
	/**
	 * True while any column holds 7 or more tiles. paintColumn then jitters tiles and draws
	 * ordinary kinds with their fruit image.
	 */
	private boolean boardFull;

	/**
	 * Queue of cells to remove, encoded as row * 7 + col, with pendingCount entries filled in. It
	 * is drained by dropOrSettle.
	 */
	byte[] matchBuffer;
	byte pendingCount;

	// ================================================================
	// 构造与游戏启动
	// ================================================================

	public GameBoard(MenuScreen2 game) {
		this.stage = 2;
		this.game = game;
	}

	/**
	 * tickCounter starts at 1 so the first spawnTick sees 1 % period != 0. A start of 0 would
	 * force an overflow check and a fourth row on the very first tick.
	 */
	public void startGame() {
		tickCounter = 1;
		// hardMode has to be settled before resetState, because spawnRow draws kinds from
		// getColorBase().
		updateDifficulty();
		resetState();
	}

	/**
	 * Nulling the board arrays lets the lazy getters recreate them zero-filled. Three spawnRow
	 * calls then leave every column with height 3, in STATE_IDLE.
	 */
	public void resetState() {
		grid = null;
		columnHeights = null;
		scores = null;
		background = null;
		getCombos().removeAllElements();
		getPieces().removeAllElements();
		stashCount = 0;
		cursorCol = 0;
		comboCount = 0;
		chainLevel = 0;
		rottenCount = 0;
		bigMatches = 0;
		streak = 0;
		flashTimer = 0;
		starColor = 0;
		setState(STATE_IDLE);
		getCarSprite();
		BombAnimation.loadSprites();
		spawnRow();
		spawnRow();
		spawnRow();
	}

	/**
	 * The four sprite getters each build their sprite on first use and set it to loop. Wherever a
	 * sprite is released, the field is nulled so the next getter call loads it again.
	 */
	public AnimationSprite getCarSprite() {
		if (this.carSprite == null) {
			this.carSprite = new AnimationSprite(
				"/animation/car.sprite", "/animation/car.png");
			carSprite.setLoop(true);
		}
		return this.carSprite;
	}

	public AnimationSprite getWinSprite() {
		if (this.winSprite == null) {
			this.winSprite = new AnimationSprite(
				"/animation/win.sprite", "/animation/win.png");
			winSprite.setLoop(true);
		}
		return this.winSprite;
	}

	public AnimationSprite getLoseSprite() {
		if (this.loseSprite == null) {
			this.loseSprite = new AnimationSprite(
				"/animation/lost.sprite", "/animation/lost.png");
			loseSprite.setLoop(true);
		}
		return this.loseSprite;
	}

	public AnimationSprite getVerticalBombSprite() {
		if (this.verticalBombSprite == null) {
			this.verticalBombSprite = new AnimationSprite(
				"/animation/bombCarV.sprite", "/animation/bombCarV.png");
			verticalBombSprite.setLoop(true);
		}
		return this.verticalBombSprite;
	}

	/**
	 * A zero cell means empty. Valid tiles occupy only rows below columnHeights[col].
	 */
	public byte[][] getGrid() {
		if (grid == null) { grid = new byte[7][11]; }
		return grid;
	}

	public byte[] getColumnHeights() {
		if (columnHeights == null) { columnHeights = new byte[7]; }
		return columnHeights;
	}

	private byte[] getHeldTiles() {
		if (heldTiles == null) { heldTiles = new byte[VISIBLE_COLUMNS]; }
		return heldTiles;
	}

	private byte[] getStashTiles() {
		if (stashTiles == null) { stashTiles = new byte[VISIBLE_COLUMNS]; }
		return stashTiles;
	}

	/**
	 * Indexed directly by tile kind, so scores[6] is the tally for kind 6. The eleven slots cover
	 * both colour bases.
	 */
	public short[] getScores() {
		if (scores == null) { scores = new short[11]; }
		return scores;
	}

	public Vector getPieces() {
		if (pieceList == null) {
			pieceList = new Vector();
		}
		return pieceList;
	}

	public Vector getEffects() {
		if (effectList == null) {
			effectList = new Vector(2);
		}
		return effectList;
	}

	public Vector getCombos() {
		if (comboList == null) {
			comboList = new Vector();
		}
		return comboList;
	}

	/**
	 * Cracked stones animate as plain stones. For kind 21 the sprite frame comes from the held
	 * kind: heldKind 6 gives (6 - 1) % 4 = 1.
	 */
	private void addPiece(byte kind, byte col, byte row) {
		if (kind == GridCell.CRACKED_STONE) kind = GridCell.STONE;
		getPieces().addElement(new GridCell(this, kind, col, row));
		if (kind == 21) {
			((GridCell) getPieces().lastElement()).getSprite().setFrame((heldKind - 1) % VISIBLE_COLUMNS);
			((GridCell) getPieces().lastElement()).getSprite().setLoop(true);
		}
	}

	private GridCell pieceAt(int index) {
		return (GridCell) getPieces().elementAt(index);
	}

	/**
	 * The active kinds are base to base + 3, which is 1–4 in hard mode and 5–8 otherwise. Star
	 * colours, HUD rows and spawned kinds are all offset from this base.
	 */
	public byte getColorBase() {
		return (byte)(hardMode ? 1 : 5);
	}

	public byte getColorCount() {
		return (byte)VISIBLE_COLUMNS;
	}

	public boolean isHardMode() {
		return hardMode;
	}

	/**
	 * Mode 0 is hard below level 8, mode 1 below level 6, and mode 2 only on level 1. Any other
	 * mode keeps the previous hardMode.
	 */
	public void updateDifficulty() {
		switch (game.getMode()) {
		case 0:
			hardMode = MenuScreen2.getLevel() < 8;
			break;
		case 1:
			hardMode = MenuScreen2.getLevel() < 6;
			break;
		case 2:
			hardMode = MenuScreen2.getLevel() == 1;
			break;
		default:
			break;
		}
	}

	// ================================================================
	// 状态管理
	// ================================================================

	private boolean isState(byte targetState) { return state == targetState; }
	private void setState(byte newState) { this.state = newState; }

	// ================================================================
	// 主更新
	// ================================================================

	public void update(MenuScreen2 screen) {
		// While the screen reports active, the whole board is frozen: no state step, combo
		// scoring, spawning or star cycling.
		if (game.active) {
			return;
		}
		switch (state) {
		case STATE_IDLE:
			// A star touched by a cleared tile, or the bottom tile, set pendingMove. Its colour is
			// now cleared from the entire board.
			if (pendingMove) {
				clearMatches();
				pendingMove = false;
			}
			break;
		case STATE_PICK:
			stashPieces();
			break;
		case STATE_SETTLE:
			placePiece();
			break;
		case STATE_CLEAR:
			advancePieces();
			break;
		case STATE_DROP:
			handleDropStep();
			break;
		case STATE_RESET:
			// The held tiles were parked in the stash by stashPieces, so control returns to the
			// player.
			setState(STATE_IDLE);
			break;
		case STATE_LOST:
			// The lose animation plays through once. At its last frame the sprite is rewound,
			// overlay 3 is opened and the sprite is freed.
			if (getLoseSprite().getFrameIndex() < getLoseSprite().getFrameCount() - 1) {
				getLoseSprite().nextFrame();
			} else {
				getLoseSprite().setFrame(0);
				game.getOverlay().open((byte)3, true);
				if (loseSprite != null) {
					loseSprite.release();
					loseSprite = null;
				}
			}
			break;
		case STATE_WIN:
			// The win sprite holds on its last frame. onKey waits for that frame before moving to
			// STATE_BONUS.
			if (getWinSprite().getFrameIndex() < getWinSprite().getFrameCount() - 1) {
				getWinSprite().nextFrame();
			}
			break;
		default:
			break;
		}

		// Finished combos are scored on every tick whatever the state, so their tallies can land
		// during a later pick or drop.
		tickCombos();
		// effectsFinished also advances the bombs. Spawning, the win check and the level-2 loss
		// run only on ticks that start with no bomb effect.
		if (effectsFinished()) {
			spawnTick();
			// Winning is checked only in IDLE, so a goal reached mid-cascade takes effect once the
			// board settles.
			if (isState(STATE_IDLE)) {
				if (isGoalMet()) {
					setState(STATE_WIN);
				}
			}
			// chainBroken is raised inside isGoalMet when a level-2 chain changes colour. It is
			// consumed here and turns the round into a loss.
			if (MenuScreen2.getLevel() == 2 && chainBroken) {
				chainBroken = false;
				setState(STATE_LOST);
			}
		}

		// While a star is on the board, starTicks counts ticks. Every second tick starColor
		// advances, wrapping 4 back to 1, so the star cycles through the four active colours.
		if (starColor > 0 && ++starTicks % 2 == 0) {
			starColor = ++starColor > 4 ? (byte)1 : starColor;
			starTicks = 0;
		}
	}

	/**
	 * Scores the cells of a finished combo, one entry per cell value. Once the goal is met it
	 * returns at once, so the totals freeze at the winning values.
	 */
	private void applyClears(byte[] clears) {
		if (isGoalMet()) {
			return;
		}
		for (int i = 0; i < clears.length; i++) {
			// Ordinary kinds 1–8 add to their tally. Values above 10 are the same kinds in their
			// negative form: they subtract and count toward rottenCount. Totals are clamped at
			// zero afterwards.
			if (clears[i] % 10 > 0
					&& clears[i] % 10 < 9) {
				// Example: a cleared 16 lowers scores[6] by one, takes 10 points and adds one to
				// rottenCount.
				if (clears[i] > 10) {
					getScores()[clears[i] % 10]--;
					GameConstants.score -= 10;
					rottenCount++;
				} else {
					getScores()[clears[i]]++;
					GameConstants.score += 10;
				}
			} else if (clears[i] == GridCell.STAR) {
				// A cleared star counts toward the colour it shows at that moment: starColor 2
				// with base 5 credits kind 6.
				getScores()[starColor - 1 + getColorBase()]++;
				GameConstants.score += 10;
				starColor = 0;
				pickedKind = 0;
			}
		}
		// The total and each tally are clamped at zero, so rotten clears cannot drive them
		// negative.
		if (GameConstants.score < 0) {
			GameConstants.score = 0;
		}
		for (int i = 0; i < getScores().length; i++) {
			if (getScores()[i] < 0) {
				getScores()[i] = 0;
			}
		}
	}

	/**
	 * A removal shifts the next combo into the current index, so the index advances only past
	 * unfinished entries.
	 */
	public void tickCombos() {
		int index = 0;
		while (index < getCombos().size()) {
			if (((ComboAnim) getCombos().elementAt(index)).isFinished()) {
				applyClears(((ComboAnim) getCombos().elementAt(index)).cells);
				getCombos().removeElementAt(index);
			} else {
				index++;
			}
		}
	}

	/**
	 * The bomb cell is zeroed at once so it cannot match or trigger again. The column height is
	 * left alone, and the hole stays until the next compaction in clearMatches or dropOrSettle.
	 */
	public void addEffect(byte col, byte row, byte type) {
		getEffects().addElement(new BombAnimation(this, col, row, type));
		getGrid()[col][row] = 0;
	}

	public void addCombo(byte col, byte row, byte[] cells) {
		getCombos().addElement(new ComboAnim(this, col, row, cells));
	}

	/**
	 * Returns true only when no effects exist at entry. Even if every effect finishes on this tick
	 * it returns false, so the first "finished" tick is the one after.
	 */
	private boolean effectsFinished() {
		byte count = (byte) getEffects().size();
		if (count > 0) {
			int index = 0;
			while (index < getEffects().size()) {
				if (((BombAnimation) getEffects().elementAt(index)).advance()) {
					getEffects().removeElementAt(index);
					if (index == count - 1) {
						break;
					}
				} else {
					index++;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * A held bomb explodes at index columnHeights[cursorCol], the first slot past the column's
	 * stored tiles. A held star was written into the column as pickedKind by placePiece, so it
	 * clears that colour board-wide. Any other held kind goes through normal matching.
	 */
	private void handleDropStep() {
		if (heldKind == GridCell.HORIZONTAL_BOMB || heldKind == GridCell.VERTICAL_BOMB) {
			addEffect(cursorCol, getColumnHeights()[cursorCol], heldKind == GridCell.HORIZONTAL_BOMB ? BombAnimation.MODE_HORIZONTAL : BombAnimation.MODE_VERTICAL);
			setState(STATE_IDLE);
		} else if (heldKind == GridCell.STAR) {
			clearMatches();
		} else {
			dropOrSettle();
		}
	}

	/**
	 * Finished pieces are dropped without advancing the index. Only when every removal animation
	 * has ended does dropOrSettle look for the next cascade.
	 */
	private void advancePieces() {
		if (getPieces().size() > 0) {
			int index = 0;
			while (index < getPieces().size()) {
				if (!pieceAt(index).finished) {
					pieceAt(index).update();
					index++;
				} else {
					getPieces().removeElementAt(index);
				}
			}
		} else {
			dropOrSettle();
		}
	}

	/**
	 * Removes every tile whose value % 10 equals pickedKind, rotten forms included. If any removed
	 * tile is rotten, the whole count is subtracted instead of added. Example: 5 tiles at
	 * chainLevel 2 give ±5 on the tally and ±100 points.
	 */
	private void clearMatches() {
		int allBonus = 1;
		byte cleared = 0;
		chainLevel++;

		for (byte col = 0; col < 7; col++) {
			for (byte row = 0; row < getColumnHeights()[col]; row++) {
				if (getGrid()[col][row] % 10 == pickedKind) {
					// The piece animation and the neighbour check both need the tile's value, so
					// they run before the cell is zeroed.
					addPiece(getGrid()[col][row], col, row);
					resolveCell(col, row);
					if (allBonus != 0 && getGrid()[col][row] > 10) {
						allBonus = 0;
					}
					getGrid()[col][row] = 0;
					cleared++;
				}
			}
		}

		getScores()[pickedKind] = (short)(allBonus != 0 ? getScores()[pickedKind] + cleared : getScores()[pickedKind] - cleared);
		GameConstants.score = (short)(allBonus != 0 ? GameConstants.score + cleared * 10 * chainLevel : GameConstants.score - cleared * 10 * chainLevel);

		pendingMove = false;
		pickedKind = 0;

		// Compaction: every zero inside a column pulls the cells above it down by one and shrinks
		// the height. row-- re-examines the same index, because a new value has moved into it.
		// Example: [5,0,0,6] with height 4 becomes [5,6] with height 2.
		for (int col = 0; col < 7; col++) {
			for (int row = 0; row < getColumnHeights()[col]; row++) {
				if (getGrid()[col][row] == 0) {
					for (int shift = row; shift < getColumnHeights()[col] - 1; shift++) {
						getGrid()[col][shift] = getGrid()[col][shift + 1];
					}
					getGrid()[col][getColumnHeights()[col] - 1] = 0;
					getColumnHeights()[col]--;
					row--;
				}
			}
		}

		// With cursorRow at -1, the dropOrSettle that follows the animation scans the whole board
		// for cascades.
		cursorRow = -1;
		setState(STATE_CLEAR);
	}

	/**
	 * Right after a player drop (cursorRow set), only the group at the landing tile is checked.
	 * Later passes scan the whole board. Cells are decoded as col = v % 7 and row = v / 7, so 23
	 * is column 2, row 3. If nothing was queued, the cascade ends: chainLevel resets and play
	 * returns to IDLE.
	 */
	private void dropOrSettle() {
		if (cursorRow != -1) {
			resolveSwap();
		} else {
			resolveMatches();
		}

		if (pendingCount > 0) {
			for (int i = 0; i < pendingCount; i++) {
				byte col = (byte)(getMatchBuffer()[i] % 7);
				byte row = (byte)(getMatchBuffer()[i] / 7);
				// The piece is created and neighbours are triggered before zeroing, because both
				// read the cell's current value.
				addPiece(getGrid()[col][row], col, row);
				resolveCell(col, row);
				getGrid()[col][row] = 0;
			}

			for (int i = 0; i < getScores().length; i++) {
				if (getScores()[i] < 0) {
					getScores()[i] = 0;
				}
			}
			if (GameConstants.score < 0) {
				GameConstants.score = 0;
			}
			// The landing point gets a kind-21 piece once, then cursorRow goes to -1 so later
			// passes use the full scan.
			if (cursorRow != -1) {
				addPiece((byte)21, cursorCol, cursorRow);
				cursorRow = -1;
			}

			// The same compaction as in clearMatches closes the holes left by removed tiles and
			// exploded bombs.
			for (int col = 0; col < 7; col++) {
				for (int row = 0; row < getColumnHeights()[col]; row++) {
					if (getGrid()[col][row] == 0) {
						for (int shift = row; shift < getColumnHeights()[col] - 1; shift++) {
							getGrid()[col][shift] = getGrid()[col][shift + 1];
						}
						getGrid()[col][getColumnHeights()[col] - 1] = 0;
						getColumnHeights()[col]--;
						row--;
					}
				}
			}
			// The queue is emptied before the next pass refills it from index 0.
			pendingCount = 0;
			setState(STATE_CLEAR);
		} else {
			updateBoardFull();
			chainLevel = 0;
			setState(STATE_IDLE);
		}
	}

	/**
	 * Only ordinary or rotten tiles (value % 10 from 1 to 8) trigger their neighbours. For each
	 * direction the neighbour falls back to the cell itself when it is off the board or past the
	 * neighbouring column's height. Sideways checks reuse row, because nextRow is still equal to
	 * row there. A fallback lands on this ordinary tile, which is never a bomb or star, so nothing
	 * fires.
	 */
	public void resolveCell(byte col, byte row) {
		if (getGrid()[col][row] % 10 > 0 && getGrid()[col][row] % 10 < 9) {
			for (byte dir = 0; dir < VISIBLE_COLUMNS; dir++) {
				byte nextCol = col;
				byte nextRow = row;
				switch (dir) {
				case 0:
					if (row > 0) { nextRow = (byte)(row - 1); }
					break;
				case 1:
					if (row < 10) { nextRow = (byte)(row + 1 < getColumnHeights()[col] ? row + 1 : row); }
					break;
				case 2:
					if (col > 0) { nextCol = (byte)(nextRow < getColumnHeights()[col - 1] ? col - 1 : nextCol); }
					break;
				case 3:
					if (col < 6) { nextCol = (byte)(nextRow < getColumnHeights()[col + 1] ? col + 1 : nextCol); }
					break;
				default:
					break;
				}
				if (getGrid()[nextCol][nextRow] == GridCell.HORIZONTAL_BOMB || getGrid()[nextCol][nextRow] == GridCell.VERTICAL_BOMB) {
					addEffect(nextCol, nextRow, getGrid()[nextCol][nextRow] == GridCell.HORIZONTAL_BOMB ? BombAnimation.MODE_HORIZONTAL : BombAnimation.MODE_VERTICAL);
				} else if (getGrid()[nextCol][nextRow] == GridCell.STAR) {
					// The star turns into a plain tile of its current colour, and pendingMove
					// makes the next IDLE tick clear that colour from the board.
					pickedKind = (byte)(starColor - 1 + getColorBase());
					getGrid()[nextCol][nextRow] = pickedKind;
					starColor = 0;
					pendingMove = true;
				}
			}
		}
	}

	/**
	 * The dropped stack rises two rows per tick from where dropStash placed it. Once cursorRow is
	 * below height + 2, the tiles are written. Example: height 4 and cursorRow 7 gives 7, then 5,
	 * and at 5 the stack lands.
	 */
	private void placePiece() {
		if (cursorRow < getColumnHeights()[cursorCol] + 2) {
			if (heldKind < 10) {
				// Written from the last held tile down, so heldTiles[heldCount - 1] ends up
				// deepest in the column.
				for (int i = heldCount - 1; i >= 0; i--) {
					getGrid()[cursorCol][getColumnHeights()[cursorCol]] = getHeldTiles()[i];
					getColumnHeights()[cursorCol]++;
				}
			} else if (heldKind == GridCell.STAR) {
				pickedKind = (byte)(starColor - 1 + getColorBase());
				getGrid()[cursorCol][getColumnHeights()[cursorCol]] = pickedKind;
				getColumnHeights()[cursorCol]++;
				starColor = 0;
			}
			heldCount = 0;
			setState(STATE_DROP);
		} else {
			cursorRow -= 2;
		}
	}

	/**
	 * The lifted stack moves two rows per tick toward the car until cursorRow + stashCount reaches
	 * 9, then joins the stash. Example: cursorRow 3 with an empty stash goes 5, 7, 9, and parks on
	 * the fourth tick.
	 */
	private void stashPieces() {
		if (cursorRow + stashCount >= 9) {
			for (int i = 0; i < heldCount; i++) {
				getStashTiles()[stashCount] = getHeldTiles()[i];
				stashCount++;
			}
			heldCount = 0;
			setState(STATE_RESET);
		} else {
			cursorRow += 2;
		}
	}

	// ================================================================
	// 生成 (spawn)
	// ================================================================

	private void spawnTick() {
		// After the round ends nothing more spawns and the tick counter stops.
		if (isState(STATE_LOST) || isState(STATE_WIN) || isState(STATE_BONUS)) {
			return;
		}
		if (tickCounter >= TICK_WRAP) {
			fastMode = true;
			tickCounter = 0;
		}
		// tickCounter is frozen while removal animations play, so cascades do not use up spawn
		// time.
		if (!isState(STATE_CLEAR)) {
			if (tickCounter % (fastMode ? TICK_PERIOD_FAST : TICK_PERIOD) == 0) {
				// The overflow check runs before the new row, so a column already at the limit
				// ends the game rather than overflowing the grid.
				checkOverflow();
				if (!isState(STATE_LOST) && !isState(STATE_WIN)) {
					spawnRow();
				}
			} else {
				// Between periodic rows, a board holding fewer than seven tiles in total gets a
				// new row on every tick. Example: five tiles left triggers an immediate row.
				short total = 0;
				for (int i = 0; i < 7; i++) {
					total += getColumnHeights()[i];
				}
				if (total < 7) {
					spawnRow();
				}
			}
			tickCounter++;
		}
	}

	/**
	 * Each column shifts up one index to free row 0, and its height grows by one. The new row is
	 * then filled column by column.
	 */
	private void spawnRow() {
		for (int col = 0; col < 7; col++) {
			for (int row = getColumnHeights()[col]; row > 0; row--) {
				getGrid()[col][row] = getGrid()[col][row - 1];
			}
			getGrid()[col][0] = 0;
			getColumnHeights()[col]++;
		}

		byte kind;
		for (byte col = 0; col < 7; col++) {
			if (rollStone()) {
				// A stone also passes through chooseSafeKind, so it is checked against stones
				// already next to row 0.
				getGrid()[col][0] = chooseSafeKind(col, GridCell.STONE);
			} else {
				kind = (byte) game.canvas.randomInt(getColorBase(), getColorBase() + VISIBLE_COLUMNS);
				getGrid()[col][0] = chooseSafeKind(col, kind);

				if (rollRotten()) {
					// Rotten is applied after the safety check. A rolled 6 becomes 16, which still
					// matches kind 6 through % 10.
					getGrid()[col][0] += 10;
				} else if (rollStarSpawn()) {
					getGrid()[col][0] = GridCell.STAR;
					// Only one star exists at a time, because rollStarSpawn requires starColor to
					// be 0 and this sets it to 1.
					starColor = 1;
				} else if (rollBomb()) {
					getGrid()[col][0] = game.canvas.randomInt(0, 101) < 50 ? GridCell.HORIZONTAL_BOMB : GridCell.VERTICAL_BOMB;
				}
			}
		}
		updateBoardFull();
	}

	/**
	 * Stones appear only past level 8 or outside mode 0. Each roll passes when randomInt(0, 101)
	 * falls below the given number.
	 */
	private boolean rollStone() {
		return (MenuScreen2.getLevel() > 8 || game.getMode() > 0) && game.canvas.randomInt(0, 101) < 5;
	}

	private boolean rollRotten() {
		return game.canvas.randomInt(0, 101) < 5;
	}

	private boolean rollBomb() {
		return MenuScreen2.getLevel() > 2 && game.getMode() >= 0 && game.canvas.randomInt(0, 101) < 3;
	}

	private boolean rollStarSpawn() {
		return starColor == 0 && (MenuScreen2.getLevel() > 9 || game.getMode() > 0) && game.canvas.randomInt(0, 101) < 3;
	}

	/**
	 * A column at 11 ends the round, as does the cursor column when its height plus the parked
	 * stash reaches 11. In mode 2 the outcome depends on the highest active-kind tally. Because
	 * the comparison is strict, ties keep the lower kind. Below CHANCE_BASE the round is lost;
	 * otherwise the score is recorded in the ranking and the round is won.
	 */
	public void checkOverflow() {
		if (!isState(STATE_LOST)) {
			for (int col = 0; col < 7; col++) {
				if (getColumnHeights()[col] >= 11 || (col == cursorCol && getColumnHeights()[col] + stashCount >= 11)) {
					// Clearing boardFull stops the jitter drawn by paintColumn once the round has
					// ended.
					boardFull = false;
					if (game.getMode() == 2) {
						bestScore = 0;
						for (int i = 0; i < getColorCount(); i++) {
							if (getScores()[getColorBase() + i] > bestScore) {
								bestScore = getScores()[getColorBase() + i];
								GameConstants.rankingKind = (byte)(getColorBase() + i);
							}
						}
						if (bestScore < CHANCE_BASE) {
							bestScore = 0;
							GameConstants.rankingKind = -1;
							setState(STATE_LOST);
						} else {
							game.canvas.getRankingScene().recordScore(GameConstants.playerName, bestScore, GameConstants.rankingKind);
							setState(STATE_WIN);
						}
					} else {
						setState(STATE_LOST);
					}
					return;
				}
			}
		}
	}

	/**
	 * A column counts as crowded at 7 of its 11 rows.
	 */
	public void updateBoardFull() {
		for (int col = 0; col < 7; col++) {
			if (getColumnHeights()[col] >= 7) {
				boardFull = true;
				return;
			}
		}
		boardFull = false;
	}

	/**
	 * If the rolled kind would start a group of 4 or more, step to the next kind in the active set
	 * of four and retry. With base 5 the steps are 8→5, 5→6, 6→7, 7→8; with base 1 they
	 * are 4→1, 1→2 and so on. A bonus kind 9 steps to 9 % 4 + base.
	 */
	private byte chooseSafeKind(byte col, byte kind) {
		// The check runs on the live grid. Row 0 of col was just emptied by spawnRow, and the
		// columns to its left already hold their new row-0 tiles, so those count toward the group
		// too.
		if (!isSafeMove(col, kind)) {
			kind = chooseSafeKind(col, (byte)(kind % 4 + getColorBase()));
		}
		return kind;
	}

	/**
	 * Counts only. Both buffers are null, so floodFill just sets matchLength. Example: two tiles
	 * of the kind below (col, 0) plus one beside it make 4, which is unsafe.
	 */
	private boolean isSafeMove(byte col, byte kind) {
		// 复制当前网格快照，避免修改原始数据
		byte[][] snapshot = new byte[7][11];
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 11; j++) {
				snapshot[i][j] = getGrid()[i][j];
			}
		}
		matchLength = 0;
		floodFill(snapshot, col, 0, null, kind, null);
		return matchLength < 4;
	}

	/**
	 * 120 slots leave room for many groups queued in one full-board pass before dropOrSettle
	 * drains them.
	 */
	private byte[] getMatchBuffer() {
		if (matchBuffer == null) {
			matchBuffer = new byte[120];
		}
		return matchBuffer;
	}

	/**
	 * floodFill zeroes visited cells in the copy, so each cell joins at most one group and the
	 * outer loop skips cells already taken. Stones, cracked stones and bombs never start a group.
	 * Matched cells are only queued here; dropOrSettle removes them from the grid.
	 */
	public void resolveMatches() {
		if (isGoalMet()) {
			return;
		}
		// 复制当前网格快照，避免修改原始数据
		byte[][] snapshot = new byte[7][11];
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 11; j++) {
				snapshot[i][j] = getGrid()[i][j];
			}
		}

		for (byte col = 0; col < 7; col++) {
			for (byte row = 0; row < getColumnHeights()[col]; row++) {
				if (snapshot[col][row] > 0
						&& snapshot[col][row] != GridCell.STONE
						&& snapshot[col][row] != GridCell.CRACKED_STONE
						&& snapshot[col][row] != GridCell.HORIZONTAL_BOMB
						&& snapshot[col][row] != GridCell.VERTICAL_BOMB) {
					byte[] matchCells = new byte[16];
					matchLength = 0;
					byte[] adjCells = new byte[ICON_LIMIT];
					adjCount = 0;
					// Rotten tiles match their plain kind because the fill compares value % 10.
					floodFill(snapshot, col, row, matchCells, (byte)(snapshot[col][row] % 10), adjCells);
					if (matchLength >= 4) {
						comboCount++;
						// chainLevel rises for every group, so a second group in the same pass
						// scores at a higher multiplier.
						chainLevel++;
						flashTimer = 6;
						if (matchLength > 4) {
							bigMatches++;
						}
						int allBonus = 1;
						for (int i = 0; i < matchLength; i++) {
							getMatchBuffer()[pendingCount] = matchCells[i];
							pendingCount++;

							byte cellCol = (byte)(matchCells[i] % 7);
							byte cellRow = (byte)(matchCells[i] / 7);

							// A single rotten cell sets allBonus to 0, and the whole group then
							// subtracts from the tallies and the score.
							if (getGrid()[cellCol][cellRow] > 10) { rottenCount++; }
							if (allBonus != 0 && getGrid()[cellCol][cellRow] > 10) { allBonus = 0; }
						}
						for (int i = 0; i < matchLength; i++) {
							byte cellCol = (byte)(matchCells[i] % 7);
							byte cellRow = (byte)(matchCells[i] / 7);
							if (getGrid()[cellCol][cellRow] % 10 <= 0
								|| getGrid()[cellCol][cellRow] % 10 >= 9) {
								continue;
							}
							// lastKind compares raw values, so a rotten 16 breaks a chain of 6s. A
							// rotten group extending the chain decrements streak, which is clamped
							// at 0 afterwards.
							if (lastKind == getGrid()[cellCol][cellRow]) {
								if (allBonus != 0) {
									streak++;
								} else {
									streak--;
								}
							} else {
								lastKind = getGrid()[cellCol][cellRow];
								streak = 1;
							}
						}
						if (streak < 0) {
							streak = 0;
						}
						for (int i = 0; i < matchLength; i++) {
							byte cellCol = (byte)(matchCells[i] % 7);
							byte cellRow = (byte)(matchCells[i] / 7);
							// Example: a clean group of 4 at chainLevel 2 adds 4 to its kind's
							// tally and 80 points.
							if (allBonus != 0) {
								getScores()[getGrid()[cellCol][cellRow]]++;
								GameConstants.score += 10 * chainLevel;
							} else {
								getScores()[getGrid()[cellCol][cellRow] % 10]--;
								GameConstants.score -= 10 * chainLevel;
							}
						}

						for (int i = 0; i < adjCount; i++) {
							byte cellCol = (byte)(adjCells[i] % 7);
							byte cellRow = (byte)(adjCells[i] / 7);
							// A plain stone beside a scoring group cracks. A cracked stone is
							// queued for removal with the group.
							if (getGrid()[cellCol][cellRow] == GridCell.STONE) {
								getGrid()[cellCol][cellRow] = GridCell.CRACKED_STONE;
							} else if (getGrid()[cellCol][cellRow] == GridCell.CRACKED_STONE) {
								getMatchBuffer()[pendingCount] = adjCells[i];
								pendingCount++;
							}
						}
					} else {
						// The fill zeroed these stones in the copy. Restoring them lets a later
						// group in the same scan reach them.
						for (int i = 0; i < adjCount; i++) {
							byte cellCol = (byte)(adjCells[i] % 7);
							byte cellRow = (byte)(adjCells[i] / 7);
							snapshot[cellCol][cellRow] = getGrid()[cellCol][cellRow];
						}
					}
				}
			}
		}
	}

	/**
	 * Fills from the top tile of the cursor column, which is the tile just dropped, using
	 * heldKind. Unlike the full scan, it scores a flat 10 per cell, sets chainLevel to 1 for the
	 * cascade that follows, and does not touch comboCount or the flash.
	 */
	public void resolveSwap() {
		// 复制当前网格到快照
		byte[][] snapshot = new byte[7][11];
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 11; j++) {
				snapshot[i][j] = getGrid()[i][j];
			}
		}
		byte[] matchCells = new byte[16];
		matchLength = 0;
		byte[] adjCells = new byte[ICON_LIMIT];
		adjCount = 0;
		floodFill(snapshot, cursorCol, getColumnHeights()[cursorCol] - 1, matchCells, heldKind, adjCells);

		if (matchLength >= 4) {
			chainLevel = 1;

			if (matchLength > 4) {
				bigMatches++;
			}
			int allBonus = 1;
			// Queuing, rotten counting, streak handling and stone cracking follow the same rules
			// as in resolveMatches.
			for (int i = 0; i < matchLength; i++) {
				getMatchBuffer()[pendingCount] = matchCells[i];
				pendingCount++;

				byte cellCol = (byte)(matchCells[i] % 7);
				byte cellRow = (byte)(matchCells[i] / 7);

				if (getGrid()[cellCol][cellRow] > 10) { rottenCount++; }
				if (allBonus != 0 && getGrid()[cellCol][cellRow] > 10) { allBonus = 0; }
			}
			for (int i = 0; i < matchLength; i++) {
				byte cellCol = (byte)(matchCells[i] % 7);
				byte cellRow = (byte)(matchCells[i] / 7);
				if (getGrid()[cellCol][cellRow] % 10 <= 0
					|| getGrid()[cellCol][cellRow] % 10 >= 9) {
					continue;
				}
				if (lastKind == getGrid()[cellCol][cellRow]) {
					if (allBonus != 0) {
						streak++;
					} else {
						streak--;
					}
				} else {
					lastKind = getGrid()[cellCol][cellRow];
					streak = 1;
				}
			}
			if (streak < 0) {
				streak = 0;
			}

			for (int i = 0; i < matchLength; i++) {
				byte cellCol = (byte)(matchCells[i] % 7);
				byte cellRow = (byte)(matchCells[i] / 7);
				if (allBonus != 0) {
					getScores()[getGrid()[cellCol][cellRow]]++;
					GameConstants.score += 10;
				} else {
					getScores()[getGrid()[cellCol][cellRow] % 10]--;
					GameConstants.score -= 10;
				}
			}
			// 收集相邻可清除方块
			for (int i = 0; i < adjCount; i++) {
				byte cellCol = (byte)(adjCells[i] % 7);
				byte cellRow = (byte)(adjCells[i] / 7);
				if (getGrid()[cellCol][cellRow] == GridCell.STONE) {
					getGrid()[cellCol][cellRow] = GridCell.CRACKED_STONE;
				} else if (getGrid()[cellCol][cellRow] == GridCell.CRACKED_STONE) {
					getMatchBuffer()[pendingCount] = adjCells[i];
					pendingCount++;
				}
				snapshot[cellCol][cellRow] = 0;
			}
		}
	}

	/**
	 * 递归洪水填充，用于匹配检测。格子编码为 row * 7 + col。
	 */
	private void floodFill(byte[][] snapshot, int col, int row, byte[] matchCells, byte kind, byte[] adjCells) {
		// Zeroing marks the cell as visited. This ends the recursion and stops any cell being
		// counted twice.
		snapshot[col][row] = 0;
		// matchCells may be null when the caller only needs the count, as in isSafeMove. Example
		// encoding: column 2, row 3 is stored as 23.
		if (matchCells != null) matchCells[matchLength] = (byte)(row * 7 + col);
		matchLength++;

		for (int dir = 0; dir < VISIBLE_COLUMNS; dir++) {
			switch (dir) {
			case 0:
				// Direction 0 looks at row - 1 and direction 1 at row + 1 within the column
				// height. Directions 2 and 3 look at the neighbouring columns, but only when they
				// reach this row. Bombs never join a group even if their value % 10 equals kind.
				if (row > 0) {
					if (snapshot[col][row - 1] % 10 == kind
						&& snapshot[col][row - 1] != GridCell.HORIZONTAL_BOMB
						&& snapshot[col][row - 1] != GridCell.VERTICAL_BOMB) {
						floodFill(snapshot, col, row - 1, matchCells, kind, adjCells);
					} else if (adjCells != null
						&& (snapshot[col][row - 1] == GridCell.STONE
							|| snapshot[col][row - 1] == GridCell.CRACKED_STONE)) {
						adjCells[adjCount] = (byte)((row - 1) * 7 + col);
						adjCount++;
						snapshot[col][row - 1] = 0;
					}
				}
				break;
			case 1:
				if (row < 10 && row + 1 < getColumnHeights()[col]) {
					if (snapshot[col][row + 1] % 10 == kind
						&& snapshot[col][row + 1] != GridCell.HORIZONTAL_BOMB
						&& snapshot[col][row + 1] != GridCell.VERTICAL_BOMB) {
						floodFill(snapshot, col, row + 1, matchCells, kind, adjCells);
					} else if (adjCells != null
						&& (snapshot[col][row + 1] == GridCell.STONE
							|| snapshot[col][row + 1] == GridCell.CRACKED_STONE)) {
						adjCells[adjCount] = (byte)((row + 1) * 7 + col);
						adjCount++;
						snapshot[col][row + 1] = 0;
					}
				}
				break;
			case 2:
				if (col > 0 && row < getColumnHeights()[col - 1]) {
					if (snapshot[col - 1][row] % 10 == kind
						&& snapshot[col - 1][row] != GridCell.HORIZONTAL_BOMB
						&& snapshot[col - 1][row] != GridCell.VERTICAL_BOMB) {
						floodFill(snapshot, col - 1, row, matchCells, kind, adjCells);
					} else if (adjCells != null
						&& (snapshot[col - 1][row] == GridCell.STONE
							|| snapshot[col - 1][row] == GridCell.CRACKED_STONE)) {
						adjCells[adjCount] = (byte)(row * 7 + col - 1);
						adjCount++;
						snapshot[col - 1][row] = 0;
					}
				}
				break;
			case 3:
				if (col < 6 && row < getColumnHeights()[col + 1]) {
					if (snapshot[col + 1][row] % 10 == kind
						&& snapshot[col + 1][row] != GridCell.HORIZONTAL_BOMB
						&& snapshot[col + 1][row] != GridCell.VERTICAL_BOMB) {
						floodFill(snapshot, col + 1, row, matchCells, kind, adjCells);
					} else if (adjCells != null
						&& (snapshot[col + 1][row] == GridCell.STONE
							|| snapshot[col + 1][row] == GridCell.CRACKED_STONE)) {
						adjCells[adjCount] = (byte)(row * 7 + col + 1);
						adjCount++;
						snapshot[col + 1][row] = 0;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reports whether the round is still in play, which is false in the win, lost and bonus
	 * states.
	 */
	public boolean canInteract() {
		return !isState(STATE_WIN) && !isState(STATE_LOST) && !isState(STATE_BONUS);
	}

	// ================================================================
	// 输入处理
	// ================================================================

	public void onKeyEmpty(MenuScreen2 screen, int key) { }

	public void onKey(MenuScreen2 screen, int key) {
		// No input is taken while a bomb animation runs.
		if (getEffects().size() > 0) {
			return;
		}
		switch (state) {
		case STATE_IDLE:
			switch (key) {
			case GameConstants.KEY_RIGHT:
			case GameConstants.KEY_6:
				// The cursor moves only to a column whose height plus the stash stays below 12.
				if (cursorCol < 6 && getColumnHeights()[cursorCol + 1] + stashCount < 12) {
					cursorCol++;
				}
				break;
			case GameConstants.KEY_LEFT:
			case GameConstants.KEY_4:
				if (cursorCol > 0 && getColumnHeights()[cursorCol - 1] + stashCount < 12) {
					cursorCol--;
				}
				break;
			case GameConstants.KEY_DOWN:
			case GameConstants.KEY_8:
				// DOWN grabs matching tiles from the cursor column and UP drops the whole stash
				// onto it.
				if (canGrab()) {
					grabColumn();
				}
				break;
			case GameConstants.KEY_UP:
			case GameConstants.KEY_2:
				if (hasStash()) {
					dropStash();
				}
				break;
			default:
				break;
			}
			break;
		case STATE_WIN:
			switch (key) {
			case GameConstants.KEY_SOFT_LEFT:
			case GameConstants.KEY_SELECT:
			case GameConstants.KEY_5:
				// The key is accepted only once the win animation has reached its last frame,
				// which is also when the prompt is shown.
				if (getWinSprite().getFrameIndex() >= getWinSprite().getFrameCount() - 1) {
					getWinSprite().setFrame(0);
					setState(STATE_BONUS);
				}
				break;
			default:
				break;
			}
			break;
		case STATE_BONUS:
			switch (key) {
			case GameConstants.KEY_SOFT_LEFT:
			case GameConstants.KEY_SELECT:
			case GameConstants.KEY_5:
				// Mode 2 saves and changes scene, and the other modes open the next overlay
				// screen. The win sprite and the NAME image are freed either way.
				if (game.getMode() == 2) {
					GameConstants.currentStage = 2;
					MenuScreen2.saveData();
					game.canvas.switchScene((byte)11);
					game.canvas.sceneManager.navigate((byte)8);
				} else if (fastMode) {
					MenuScreen2.saveData();
					game.getOverlay().open((byte)2, true);
				} else {
					game.getOverlay().open((byte)1, true);
				}
				if (winSprite != null) {
					winSprite.release();
					winSprite = null;
				}
				ImageCache.getInstance().releaseImage(ImageCache.NAME);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With an empty stash, the kind is read from the column's tail tile. With a stash, heldKind is
	 * kept, and canGrab has already checked that the tail matches it. Tail tiles are lifted while
	 * they match, stopping at four held plus stashed. Bombs and stars are lifted as a single tile.
	 */
	private void grabColumn() {
		if (stashCount == 0) {
			heldKind = getGrid()[cursorCol][getColumnHeights()[cursorCol] - 1];
			if (heldKind != GridCell.HORIZONTAL_BOMB
			 && heldKind != GridCell.VERTICAL_BOMB
			 && heldKind != GridCell.STAR) {
				heldKind = (byte)(getGrid()[cursorCol][getColumnHeights()[cursorCol] - 1] % 10);
			}
		}
		heldCount = 0;
		if (heldKind < 10) {
			for (int i = getColumnHeights()[cursorCol] - 1; i >= 0; i--) {
				if (getGrid()[cursorCol][i] % 10 != heldKind
					|| getGrid()[cursorCol][i] % 10 >= 9
					|| getGrid()[cursorCol][i] % 10 <= 0) {
					break;
				}
				getHeldTiles()[heldCount] = getGrid()[cursorCol][i];
				heldCount++;
				// The height drops by one on each step, so index height - 1 is the tile just
				// copied at i.
				getGrid()[cursorCol][getColumnHeights()[cursorCol] - 1] = 0;
				getColumnHeights()[cursorCol]--;
				if (heldCount + stashCount >= 4) {
					break;
				}
			}
		} else {
			getHeldTiles()[heldCount] = getGrid()[cursorCol][getColumnHeights()[cursorCol] - 1];
			heldCount++;
			getColumnHeights()[cursorCol]--;
		}
		updateBoardFull();
		if (heldCount > 0) {
			// cursorRow becomes the old tail index. Example: height 5 with two tiles grabbed gives
			// height 3 and cursorRow 4.
			cursorRow = (byte)(getColumnHeights()[cursorCol] + heldCount - 1);
			setState(STATE_PICK);
		}
	}

	/**
	 * Stash tiles are appended after any held tiles and the stash is emptied. The stack starts at
	 * row 10 - heldCount, so three tiles start at row 7 and rise in placePiece.
	 */
	private void dropStash() {
		for (int i = 0; i < stashCount; i++) {
			getHeldTiles()[heldCount] = getStashTiles()[i];
			heldCount++;
		}
		stashCount = 0;
		cursorRow = (byte)(10 - heldCount);
		setState(STATE_SETTLE);
	}

	/**
	 * The column must have a tile, its tail must match the held kind when something is already
	 * stashed, and the stash must hold fewer than four tiles.
	 */
	private boolean canGrab() {
		return getColumnHeights()[cursorCol] > 0
			&& (stashCount == 0 || getGrid()[cursorCol][getColumnHeights()[cursorCol] - 1] % 10 == heldKind)
			&& stashCount < 4;
	}

	private boolean hasStash() {
		return stashCount > 0;
	}

	// ================================================================
	// 资源获取器 (resource getters)
	// ================================================================

	private Image getBackground() {
		// Loaded once per round, since resetState nulls it. After a failed load the field stays
		// null and the next paint tries again.
		if (background == null) {
			try {
				background = Image.createImage("/bj" + getLevelImageIndex() + ".png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return background;
	}

	public Image getOkImage() {
		if (okImage == null) {
			try {
				okImage = Image.createImage("/okl.png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return okImage;
	}

	/**
	 * Modes 0 and 1 share one table: level 2 uses image 1, and later levels use images 2 to 6 in
	 * pairs. Level 1 and unlisted levels use image 0. Mode 2 always uses image 7.
	 */
	private byte getLevelImageIndex() {
		switch (game.getMode()) {
		case 0:
			switch (MenuScreen2.getLevel()) {
			case 2:
				return 1;
			case 3:
			case 4:
				return 2;
			case 5:
			case 6:
				return 3;
			case 7:
			case 8:
				return 4;
			case 9:
			case 10:
				return 5;
			case 11:
				return 6;
			default:
				return 0;
			}
		case 1:
			switch (MenuScreen2.getLevel()) {
			case 2:
				return 1;
			case 3:
			case 4:
				return 2;
			case 5:
			case 6:
				return 3;
			case 7:
			case 8:
				return 4;
			case 9:
			case 10:
				return 5;
			case 11:
				return 6;
			default:
				return 0;
			}
		case 2:
			return 7;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Chooses the light drawn over the cursor column from heldKind while a stash exists. With an
	 * empty stash it returns 0.
	 */
	private byte getStashBonusKind() {
		if (stashCount > 0) {
			switch (heldKind) {
			case 1:
			case 8:
				return 2;
			case 2:
			case 7:
				return 2;
			case 3:
			case 6:
				return 3;
			case 4:
				return 5;
			case 5:
				return 2;
			}
		}
		return 0;
	}

	/**
	 * The goal depends on mode and level, and some branches change state. In level 2, any chain of
	 * a kind other than 1 raises chainBroken and resets lastKind. Levels 7 and 10 reset any tally
	 * above 20 to 0, so each of the four kinds must be exactly 20. In mode 1 every active kind
	 * must reach 20 + 5 × (level − 1); level 3 needs 30 of each.
	 */
	private boolean isGoalMet() {
		switch (game.getMode()) {
		case 0:
			switch (MenuScreen2.getLevel()) {
			case 1:
				return getScores()[MenuScreen2.getLevel()] >= 20;
			case 2:
				if (lastKind == MenuScreen2.getLevel() - 1) {
					// Level 2 needs a chain of at least 10 consecutive kind-1 tiles.
					return streak >= CHANCE_BASE / 10;
				} else {
					if (lastKind != 0) {
						chainBroken = true;
						lastKind = 0;
					}
					return false;
				}
			case 3:
				return rottenCount >= CHANCE_BASE / 10;
			case 4:
				return Math.abs(getScores()[1] - getScores()[2]) >= 15;
			case 5:
				return Math.abs(getScores()[3] - getScores()[4]) >= 15;
			case 6:
				return bigMatches >= 20;
			case 7:
				if (getScores()[1] > 20) { getScores()[1] = 0; }
				if (getScores()[2] > 20) { getScores()[2] = 0; }
				if (getScores()[3] > 20) { getScores()[3] = 0; }
				if (getScores()[4] > 20) { getScores()[4] = 0; }
				return getScores()[1] == 20
					&& getScores()[2] == 20
					&& getScores()[3] == 20
					&& getScores()[4] == 20;
			case 8:
				return getScores()[MenuScreen2.getLevel()] >= 20;
			case 9:
				return comboCount >= 20;
			case 10:
				if (getScores()[5] > 20) { getScores()[5] = 0; }
				if (getScores()[6] > 20) { getScores()[6] = 0; }
				if (getScores()[7] > 20) { getScores()[7] = 0; }
				if (getScores()[8] > 20) { getScores()[8] = 0; }
				return getScores()[5] == 20
					&& getScores()[6] == 20
					&& getScores()[7] == 20
					&& getScores()[8] == 20;
			case 11:
				return rottenCount >= 20;
			default:
				return false;
			}
		case 1:
			if (MenuScreen2.getLevel() > 5) {
				return getScores()[5] >= 20 + 5 * (MenuScreen2.getLevel() - 1)
					&& getScores()[6] >= 20 + 5 * (MenuScreen2.getLevel() - 1)
					&& getScores()[7] >= 20 + 5 * (MenuScreen2.getLevel() - 1)
					&& getScores()[8] >= 20 + 5 * (MenuScreen2.getLevel() - 1);
			} else {
				return getScores()[1] >= 20 + 5 * (MenuScreen2.getLevel() - 1)
					&& getScores()[2] >= 20 + 5 * (MenuScreen2.getLevel() - 1)
					&& getScores()[3] >= 20 + 5 * (MenuScreen2.getLevel() - 1)
					&& getScores()[4] >= 20 + 5 * (MenuScreen2.getLevel() - 1);
			}
		default:
			break;
		}
		return false;
	}

// ================================================================
// 绘制 (paint)
// ================================================================

/**
 * 主绘制方法。
 */
public void paint(MenuScreen2 screen, Graphics graphics) {
	// Layers are drawn bottom to top: background, frame, car and stash, board, the moving held
	// stack, HUD, removal pieces, bombs, combos and flash. The state overlay comes last so it
	// covers everything.
	paintBackground(graphics);
	paintLogo(graphics);
	paintStash(graphics);
	paintBoard(screen, graphics);
	paintHeldTiles(graphics);
	paintHud(graphics);
	paintPieces(graphics);
	paintEffects(graphics);
	paintCombos(graphics);
	paintFlash(graphics);
	switch (state) {
	case STATE_LOST:
		getLoseSprite().paint(graphics, 120, 160);
		break;
	case STATE_WIN:
		paintWinTransition(graphics);
		break;
	case STATE_BONUS:
		paintScore(graphics);
		break;
	}
}

private void paintScore(Graphics graphics) {
	game.paintFrame(graphics);
	game.canvas.drawOutlinedText(graphics, GameConstants.SMALL_FONT, "积分", 100, 80, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
	graphics.setColor(0);
	int left = 65;
	int top = 102;
	int rowHeight = 16;
	// draw score lines
	for (int i = 0; i < getColorCount(); i++) {
		// Each active kind gets a 26×16 label cut from the NAME strip at y = kind × 16, followed
		// by its tally. The fifth row uses strip row 0 and shows the total score.
		game.canvas.drawClippedImage(left, top + i * rowHeight, 26, 16, 0, (i + getColorBase()) * 16, ImageCache.getInstance().getImage(ImageCache.NAME), graphics);
		game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), getScores()[i + getColorBase()], left + 40, top + 4 + i * rowHeight);
	}
	game.canvas.drawClippedImage(left, top + 4 * rowHeight, 26, 16, 0, 0, ImageCache.getInstance().getImage(ImageCache.NAME), graphics);
	game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), GameConstants.score, left + 40, top + 4 + 4 * rowHeight);
	graphics.drawImage(getOkImage(), 50, 220, Graphics.BOTTOM | Graphics.LEFT);
}

private void paintWinTransition(Graphics graphics) {
	getWinSprite().paint(graphics, 120, 160);
	// The prompt appears together with the last-frame condition that onKey checks before
	// continuing.
	if (getWinSprite().getFrameIndex() >= getWinSprite().getFrameCount() - 1) {
		graphics.drawString("中键继续游戏！", 120, 240, Graphics.TOP | Graphics.HCENTER);
	}
}

/**
 * 在屏幕四角绘制消除闪光。
 */
public void paintFlash(Graphics graphics) {
	// Each paint call uses up one frame of the flash, so a match shows it for six paints. The four
	// corners are the same 108×99 region mirrored or rotated.
	if (flashTimer > 0) {
		graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.EFFECT), 240, 0, Graphics.TOP | Graphics.RIGHT);
		graphics.drawRegion(ImageCache.getInstance().getImage(ImageCache.EFFECT), 0, 0, 108, 99, Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawRegion(ImageCache.getInstance().getImage(ImageCache.EFFECT), 0, 0, 108, 99, Sprite.TRANS_ROT180, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawRegion(ImageCache.getInstance().getImage(ImageCache.EFFECT), 0, 0, 108, 99, Sprite.TRANS_MIRROR_ROT180, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		flashTimer--;
	}
}

private void paintCombos(Graphics graphics) {
	for (int i = 0; i < getCombos().size(); i++) {
		((ComboAnim) getCombos().elementAt(i)).paint(graphics);
	}
}

private void paintEffects(Graphics graphics) {
	for (int i = 0; i < getEffects().size(); i++) {
		((BombAnimation) getEffects().elementAt(i)).draw(graphics);
	}
}

private void paintPieces(Graphics graphics) {
	// Removal pieces are drawn only while they animate in STATE_CLEAR.
	switch (state) {
	case STATE_CLEAR:
		byte count = (byte) getPieces().size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				pieceAt(i).paint(graphics);
			}
		}
		break;
	}
}

public void paintHud(Graphics graphics) {
	// draw level
	graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.LEVEL), 193, 222, 0);
	game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), MenuScreen2.getLevel(), 203, 245);
	// draw score
	graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.POINT), 193, 262, 0);
	game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), GameConstants.score, 203, 288);
	// draw scores for each kind
	for (int i = 0; i < getColorCount(); i++) {
		graphics.drawImage(ImageCache.getInstance().getVegetable(i + getColorBase()), 201, 6 + i * 42, 0);
		game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), getScores()[i + getColorBase()], 203, 32 + i * 42);
	}
	// draw the goal counter of some levels
	if ((MenuScreen2.getLevel() == 3 || MenuScreen2.getLevel() == 11)
		&& game.getMode() == 0) {
		graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.COUNT), 193, 182, 0);
		game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), rottenCount, 203, 205);
	}
	if (MenuScreen2.getLevel() == 6 && game.getMode() == 0) {
		graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.COUNT), 193, 182, 0);
		game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), bigMatches, 203, 205);
	}
	if (MenuScreen2.getLevel() == 9 && game.getMode() == 0) {
		graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.COMBO), 193, 182, 0);
		game.canvas.drawNumber(graphics, ImageCache.getInstance().getImage(ImageCache.NUM), comboCount, 203, 205);
	}
}

private void paintHeldTiles(Graphics graphics) {
	// While settling, the stack is drawn from cursorRow toward higher rows. While picking, it is
	// drawn toward lower rows. A held star is drawn in its current colour.
	for (int i = 0; i < heldCount; i++) {
		if (getHeldTiles()[i] == GridCell.STAR) {
			graphics.drawImage(ImageCache.getInstance().getVegetable(starColor - 1 + getColorBase()), 15 + cursorCol * 24, 6 + (isState(STATE_SETTLE) ? cursorRow + i : cursorRow - i) * 24, 0);
		} else {
			graphics.drawImage(ImageCache.getInstance().getVegetable(getHeldTiles()[i]), 15 + cursorCol * 24, 6 + (isState(STATE_SETTLE) ? cursorRow + i : cursorRow - i) * 24, 0);
		}
	}
}

private void paintBoard(MenuScreen2 screen, Graphics g) {
	for (byte col = 0; col < 7; col++) {
		paintColumn(g, col);
	}
}

private void paintColumn(Graphics g, byte col) {
	for (int row = 0; row < getColumnHeights()[col]; row++) {
		if (getGrid()[col][row] <= 0) {
			continue;
		}
		if (getGrid()[col][row] == GridCell.STAR) {
			// The star's image shows pickedKind while a clear is pending, otherwise its cycling
			// colour. On a crowded board, ordinary kinds below 9 switch to fruit images and
			// everything jitters by up to one pixel. In DROP the cursor column is raised 4 pixels.
			g.drawImage(boardFull ? GridCell.getFruitImage((byte)(starColor - 1 + getColorBase())) : GridCell.getSpriteImage(pendingMove ? pickedKind : (byte)(starColor - 1 + getColorBase())),
					(boardFull ? game.canvas.randomInt(-1, 2) : 0) + 15 + col * 24,
					(boardFull ? game.canvas.randomInt(-1, 2) : 0) + 6 + row * 24 - (isState(STATE_DROP) && col == cursorCol ? 4 : 0),
					0);
		} else {
			g.drawImage(boardFull && getGrid()[col][row] < 9 ? GridCell.getFruitImage(getGrid()[col][row]) : GridCell.getSpriteImage(getGrid()[col][row]),
					(boardFull ? game.canvas.randomInt(-1, 2) : 0) + 15 + col * 24,
					(boardFull ? game.canvas.randomInt(-1, 2) : 0) + 6 + row * 24 - (isState(STATE_DROP) && col == cursorCol ? 4 : 0),
					0);
		}
	}
}

private void paintBackground(Graphics graphics) {
	graphics.drawImage(getBackground(), 0, 0, 0);
}

private void paintLogo(Graphics graphics) {
	graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.FRAME), 4, 3, 0);
}

private void paintStash(Graphics graphics) {
	// The light sits at the top of the cursor column and the car at the bottom, lowered 4 pixels
	// during RESET. Stash tiles stack up from row 10. The car animates only while the screen is
	// not active.
	graphics.drawImage(ImageCache.getInstance().getLight(getStashBonusKind()), 15 + cursorCol * 24, 6, 0);
	getCarSprite().paint(graphics, 15 + cursorCol * 24, 6 + (isState(STATE_RESET) ? 4 : 0) + 264);
	if (!game.active) getCarSprite().nextFrame();
	for (int i = 0; i < stashCount; i++) {
		if (getStashTiles()[i] == GridCell.STAR) {
			graphics.drawImage(ImageCache.getInstance().getVegetable(starColor - 1 + getColorBase()), 15 + cursorCol * 24, 6 + (isState(STATE_RESET) ? 4 : 0) + (10 - i) * 24, 0);
		} else {
			graphics.drawImage(ImageCache.getInstance().getVegetable(getStashTiles()[i]), 15 + cursorCol * 24, 6 + (isState(STATE_RESET) ? 4 : 0) + (10 - i) * 24, 0);
		}
	}
}

/**
 * Frees the shared image caches, the bomb sprites and every sprite and board array. Later getters
 * then rebuild them, and System.gc is requested last.
 */
public void release() {
	ImageCache.getInstance().clearVegetables();
	ImageCache.getInstance().clearVegetableExtras();
	ImageCache.getInstance().clearLights();
	ImageCache.getInstance().clearImages();
	BombAnimation.releaseSprites();
	background = null;
	okImage = null;
	pieceList.removeAllElements();
	effectList.removeAllElements();
	comboList.removeAllElements();
	if (carSprite != null) {
		carSprite.release();
		carSprite = null;
	}
	if (winSprite != null) {
		winSprite.release();
		winSprite = null;
	}
	if (loseSprite != null) {
		loseSprite.release();
		loseSprite = null;
	}
	if (verticalBombSprite != null) {
		verticalBombSprite.release();
		verticalBombSprite = null;
	}
	scores = null;
	grid = null;
	columnHeights = null;
	heldTiles = null;
	stashTiles = null;
	System.gc();
}
}
