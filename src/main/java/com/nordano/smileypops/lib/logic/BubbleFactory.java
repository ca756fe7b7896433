package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;

import com.nordano.smileypops.lib.BubbleSmileysSurfaceView;
import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.utils.SoundManager;
import com.nordano.utils.VibratorManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * The board: Settings.ROWS x Settings.COLUMNS bubbles on a hex grid, the level and the progress
 * bar. Three neighbouring smileys touched in turn rotate; lines of three or more equal smileys
 * pop, score and fill the bar; the smileys above fall down and new ones enter from the top.
 */
public class BubbleFactory {

	public enum BoardState {
		INTERACTIVE, SWAPPING_BUBBLES, POPPING_BUBBLES, FALLING_BUBBLES, GAME_OVER
	}

	private static final int SHAKE_IT_ANIMATION_LENGTH_MS = 2000;
	private final int shakeItBitmapRef = R.drawable.text_shake_it_hdpi;
	private final Point shakeItPosDip = new Point(60, 200);

	public SoundManager soundManager;
	private BitmapManager bitmapManager;
	private Handler handler;
	private Score score;
	private Random rand = new Random();

	private Bubble[][] bubbles;
	private GameLevel gameLevel;
	private GameProgressBar gameProgressBar;

	private BoardState currentState = BoardState.INTERACTIVE;
	private ArrayList<Bubble> tripleToSwap = new ArrayList<Bubble>();
	private ArrayList<Bubble> swappingBubbles = new ArrayList<Bubble>();
	private boolean dragging = false;
	// 1 for the pop a rotation (or a shake) made, one more for each cascade after it
	private int chainCount = 1;
	private boolean menuMode = false;

	// time attack timer: -1 means the next update starts counting again
	private long lastTimerTime = -1;
	private long timerElapsedMs = 0;

	private long shakeItAnimationEndTime = 0;

	/**
	 * With restore, the current mode's saved board and level come back (an unreadable board gives
	 * a random one); otherwise a new game starts at level 1 with a half-full bar.
	 */
	public BubbleFactory(Handler handler, BubbleSmileysSurfaceView view, Score score, boolean restore) {
		this.handler = handler;
		this.score = score;
		soundManager = SoundManager.getInstance();
		bitmapManager = BitmapManager.getInstance();

		bubbles = new Bubble[Settings.ROWS][Settings.COLUMNS];
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				bubbles[i][j] = new Bubble(i, j, rand, this);
		linkBubbles();

		gameLevel = new GameLevel();
		gameLevel.init(restore ? getSavedLevel() : 1);
		gameProgressBar = new GameProgressBar(gameLevel);
		if (!restore)
			gameProgressBar.reset();

		if (!restore || !restoreSmileys(getSavedPositions()))
			randomSmileys();
	}

	/**
	 * Null outside the board.
	 */
	public Bubble get(int i, int j) {
		if (i < 0 || j < 0 || i >= Settings.ROWS || j >= Settings.COLUMNS)
			return null;
		return bubbles[i][j];
	}

	/**
	 * Odd rows sit half a cell to the right, so a cell touches two cells of the row above and two
	 * of the row below. Its lines run to the right and down both diagonals.
	 */
	private void linkBubbles() {
		for (int i = 0; i < Settings.ROWS; i++) {
			for (int j = 0; j < Settings.COLUMNS; j++) {
				Bubble b = bubbles[i][j];
				int shift = i % 2;
				b.addNeighbour(get(i, j - 1));
				b.addNeighbour(get(i, j + 1));
				b.addNeighbour(get(i - 1, j - 1 + shift));
				b.addNeighbour(get(i - 1, j + shift));
				b.addNeighbour(get(i + 1, j - 1 + shift));
				b.addNeighbour(get(i + 1, j + shift));

				for (int k = j + 1; k < Settings.COLUMNS; k++)
					b.lineToRight.add(bubbles[i][k]);
				for (int r = i, c = j; get(r + 1, c + r % 2) != null; c += r % 2, r++)
					b.diagonalToRight.add(get(r + 1, c + r % 2));
				for (int r = i, c = j; get(r + 1, c - 1 + r % 2) != null; c += r % 2 - 1, r++)
					b.diagonalToLeft.add(get(r + 1, c - 1 + r % 2));
			}
		}
	}

	private int getSavedLevel() {
		switch (Settings.currentGameMode) {
		case GameMode.SKILL_BASED:
			return Settings.currentLevelSkilledMode;
		case GameMode.TIME_BASED:
			return Settings.currentLevelTimeAttackMode;
		default:
			return 1;
		}
	}

	private String getSavedPositions() {
		switch (Settings.currentGameMode) {
		case GameMode.SKILL_BASED:
			return SmileyPopsActivity.SmileyPos_Skilled;
		case GameMode.TIME_BASED:
			return SmileyPopsActivity.SmileyPos_TimeAttack;
		default:
			return SmileyPopsActivity.SmileyPos_Freestyle;
		}
	}

	/**
	 * One digit a cell, row by row. The string is also kept as the current mode's saved board, so
	 * a mode left and taken up again in this run comes back as it was left.
	 */
	public String getSmileysPositions() {
		StringBuilder positions = new StringBuilder();
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				positions.append(bubbles[i][j].getBubbleType());
		String str = positions.toString();
		switch (Settings.currentGameMode) {
		case GameMode.SKILL_BASED:
			SmileyPopsActivity.SmileyPos_Skilled = str;
			break;
		case GameMode.TIME_BASED:
			SmileyPopsActivity.SmileyPos_TimeAttack = str;
			break;
		case GameMode.FREESTYLE:
			SmileyPopsActivity.SmileyPos_Freestyle = str;
			break;
		}
		return str;
	}

	/**
	 * False, leaving the board as it is, when the string isn't one made by getSmileysPositions.
	 */
	private boolean restoreSmileys(String positions) {
		int cells = Settings.ROWS * Settings.COLUMNS;
		if (positions == null || positions.length() != cells)
			return false;
		int[] types = new int[cells];
		for (int k = 0; k < cells; k++) {
			types[k] = Character.digit(positions.charAt(k), 10);
			if (types[k] < 0 || types[k] > SmileyType.STONE)
				return false;
		}
		Settings.currentNumberOfStones = 0;
		for (int k = 0; k < cells; k++) {
			bubbles[k / Settings.COLUMNS][k % Settings.COLUMNS].setBubbleType(types[k]);
			if (types[k] == SmileyType.STONE)
				Settings.currentNumberOfStones++;
		}
		return true;
	}

	/**
	 * Random smileys with the mode's stones, and no line to pop before the first move.
	 */
	private void randomSmileys() {
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				bubbles[i][j].setBubbleType(SmileyType.getNewRandomType());
		int stones = GameMode.GET_MAX_STONES(Settings.currentGameMode);
		for (int k = 0; k < stones;) {
			Bubble b = bubbles[rand.nextInt(Settings.ROWS)][rand.nextInt(Settings.COLUMNS)];
			if (b.getBubbleType() != SmileyType.STONE) {
				b.setBubbleType(SmileyType.STONE);
				k++;
			}
		}
		Settings.currentNumberOfStones = stones;
		while (markMatches() > 0) {
			for (int i = 0; i < Settings.ROWS; i++)
				for (int j = 0; j < Settings.COLUMNS; j++)
					if (bubbles[i][j].toDeleteSmiley) {
						bubbles[i][j].setBubbleType(SmileyType.getNewRandomType());
						bubbles[i][j].toDeleteSmiley = false;
					}
		}
	}

	/**
	 * Marks every smiley in a line of three or more equal smileys along one axis and returns the
	 * number of such lines. Cells are visited row by row, so each line is met first at its start.
	 */
	private int markMatches() {
		int lines = 0;
		boolean[][][] inLine = new boolean[3][Settings.ROWS][Settings.COLUMNS];
		for (int i = 0; i < Settings.ROWS; i++) {
			for (int j = 0; j < Settings.COLUMNS; j++) {
				Bubble b = bubbles[i][j];
				int type = b.getBubbleType();
				if (type < 0 || type == SmileyType.STONE)
					continue;
				for (int axis = 0; axis < 3; axis++) {
					if (inLine[axis][i][j])
						continue;
					ArrayList<Bubble> line = axis == 0 ? b.lineToRight : axis == 1 ? b.diagonalToRight : b.diagonalToLeft;
					int run = 0;
					while (run < line.size() && line.get(run).getBubbleType() == type)
						run++;
					if (run >= 2) {
						lines++;
						b.toDeleteSmiley = true;
						for (int k = 0; k < run; k++) {
							Bubble next = line.get(k);
							next.toDeleteSmiley = true;
							inLine[axis][next.i][next.j] = true;
						}
					}
				}
			}
		}
		return lines;
	}

	private void checkMatches() {
		int lines = markMatches();
		if (lines > 0)
			popMarked(lines);
		else
			currentState = BoardState.INTERACTIVE;
	}

	/**
	 * Pops the marked smileys and the stones next to them, scores the pop and fills the bar.
	 */
	private void popMarked(int lines) {
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				if (bubbles[i][j].toDeleteSmiley && bubbles[i][j].getBubbleType() != SmileyType.STONE)
					for (Bubble n : bubbles[i][j].getNeighbours())
						if (n.getBubbleType() == SmileyType.STONE)
							n.toDeleteSmiley = true;

		int popped = 0;
		int stones = 0;
		Bubble first = null;
		for (int i = 0; i < Settings.ROWS; i++) {
			for (int j = 0; j < Settings.COLUMNS; j++) {
				Bubble b = bubbles[i][j];
				if (!b.toDeleteSmiley)
					continue;
				if (first == null)
					first = b;
				if (b.getBubbleType() == SmileyType.STONE)
					stones++;
				else
					popped++;
				b.getSmiley().setMode(SmileySprite.MODE_POPPING);
				b.getSmiley().prepareToBeDeleted();
			}
		}
		Settings.currentNumberOfStones -= stones;

		int levelBefore = Settings.currentLevel;
		int points = score.incrementScore(popped, lines, chainCount, stones, first.xDip, first.yDip);
		gameProgressBar.addProgressUnits((int) (points * GameProgressBar.POINT_TO_UNIT_RATIO));
		// a level up earns a shake: show it for a moment
		if (Settings.currentLevel != levelBefore)
			shakeItAnimationEndTime = SystemClock.uptimeMillis() + SHAKE_IT_ANIMATION_LENGTH_MS;

		if (soundManager != null)
			soundManager.playShortSound(R.raw.pop);
		VibratorManager.vibrate();
		currentState = BoardState.POPPING_BUBBLES;
	}

	private boolean isAnyDeleting() {
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				if (bubbles[i][j].toDeleteSmiley && bubbles[i][j].getSmiley().isDeleting())
					return true;
		return false;
	}

	/**
	 * In each column the smileys above popped cells fall down and new ones enter from above, the
	 * lowest one first.
	 */
	private void startFalling() {
		for (int j = 0; j < Settings.COLUMNS; j++) {
			boolean lowest = true;
			int src = Settings.ROWS - 1;
			for (int i = Settings.ROWS - 1; i >= 0; i--, src--) {
				while (src >= 0 && bubbles[src][j].toDeleteSmiley)
					src--;
				if (src == i)
					continue;
				Bubble b = bubbles[i][j];
				SmileySprite smiley = b.getSmiley();
				ArrayList<Point> path = new ArrayList<Point>();
				// row -1 is the entry point above the board
				for (int k = Math.max(src, -1); k <= i; k++)
					path.add(new Point(k, j));
				if (src >= 0) {
					b.setBubbleType(bubbles[src][j].getBubbleType());
					smiley.setPosMoving(bubbles[src][j].xDip, bubbles[src][j].yDip);
				} else {
					b.setBubbleType(getNewFallingType());
					smiley.setPosMoving(bubbles[0][j].xDip + smiley.lengthDip, bubbles[0][j].yDip - smiley.lengthDip * 3);
				}
				smiley.stopAnimation();
				smiley.setMode(SmileySprite.MODE_WAITING);
				smiley.moving = true;
				b.setPathToMove(path);
				b.isAllowedToMove = lowest;
				lowest = false;
			}
		}
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				bubbles[i][j].toDeleteSmiley = false;
		currentState = BoardState.FALLING_BUBBLES;
	}

	/**
	 * Now and then a stone drops in, while the board has fewer than the mode allows.
	 */
	private int getNewFallingType() {
		if (Settings.currentNumberOfStones < GameMode.GET_MAX_STONES(Settings.currentGameMode) && rand.nextInt(8) == 0) {
			Settings.currentNumberOfStones++;
			return SmileyType.STONE;
		}
		return SmileyType.getNewRandomType();
	}

	public void updateState(long time) {
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				bubbles[i][j].updateState(time);
		gameLevel.updateState(time);

		if (menuMode || currentState == BoardState.GAME_OVER)
			return;
		updateTimeAttackTimer(time);

		boolean moving = false;
		switch (currentState) {
		case SWAPPING_BUBBLES:
			for (Bubble b : swappingBubbles) {
				b.updateSwapping();
				moving |= b.getSmiley().moving;
			}
			if (!moving) {
				chainCount = 1;
				checkMatches();
			}
			break;
		case POPPING_BUBBLES:
			if (!isAnyDeleting())
				startFalling();
			break;
		case FALLING_BUBBLES:
			for (int i = 0; i < Settings.ROWS; i++)
				for (int j = 0; j < Settings.COLUMNS; j++) {
					bubbles[i][j].updateFalling();
					moving |= bubbles[i][j].getSmiley().moving;
				}
			if (!moving) {
				for (int i = 0; i < Settings.ROWS; i++)
					for (int j = 0; j < Settings.COLUMNS; j++)
						bubbles[i][j].isAllowedToMove = false;
				chainCount++;
				checkMatches();
			}
			break;
		case INTERACTIVE:
			if (gameProgressBar.isEmpty()) {
				currentState = BoardState.GAME_OVER;
				handler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_GAME_OVER);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * In time attack the bar loses SECOND_TO_UNITS_RATIO units for each second of play.
	 */
	private void updateTimeAttackTimer(long time) {
		if (Settings.currentGameMode != GameMode.TIME_BASED)
			return;
		if (lastTimerTime >= 0)
			timerElapsedMs += time - lastTimerTime;
		lastTimerTime = time;
		while (timerElapsedMs >= 1000) {
			timerElapsedMs -= 1000;
			gameProgressBar.addProgressUnits(-GameProgressBar.SECOND_TO_UNITS_RATIO);
		}
	}

	/**
	 * Time paused from now on does not count.
	 */
	public void pauseTimeAttackTimer() {
		lastTimerTime = -1;
	}

	private Bubble getBubbleAt(int xPix, int yPix) {
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				if (bubbles[i][j].rectArea.contains(xPix, yPix))
					return bubbles[i][j];
		return null;
	}

	public void processTouchDown(int xPix, int yPix, int downXPix, int downYPix) {
		dragging = false;
	}

	/**
	 * A drag selects the smiley it started on and each one it crosses.
	 */
	public void processDrag(int xPix, int yPix, int downXPix, int downYPix) {
		if (currentState != BoardState.INTERACTIVE)
			return;
		Bubble b = getBubbleAt(xPix, yPix);
		if (b == null)
			return;
		if (!dragging) {
			Bubble down = getBubbleAt(downXPix, downYPix);
			if (down == null || down == b)
				return;
			dragging = true;
			addToTriple(down);
		}
		addToTriple(b);
	}

	/**
	 * The release: a tap selects the smiley it was made on.
	 */
	public void processTouch(int xPix, int yPix, int downXPix, int downYPix) {
		Bubble b = getBubbleAt(xPix, yPix);
		if (b != null && b == getBubbleAt(downXPix, downYPix))
			addToTriple(b);
	}

	/**
	 * A smiley that isn't next to all those already selected starts a new selection. The third
	 * one rotates the three.
	 */
	private void addToTriple(Bubble b) {
		if (tripleToSwap.contains(b))
			return;
		for (Bubble selected : tripleToSwap) {
			if (!selected.isNeighbour(b)) {
				clearSelection();
				break;
			}
		}
		tripleToSwap.add(b);
		b.setSelectionState(true);
		if (tripleToSwap.size() == 3)
			rotateTriple();
	}

	/**
	 * Each smiley moves to the cell touched after it, the last to the first.
	 */
	private void rotateTriple() {
		int[] types = new int[3];
		for (int k = 0; k < 3; k++)
			types[k] = tripleToSwap.get(k).getBubbleType();
		swappingBubbles.clear();
		for (int k = 0; k < 3; k++) {
			Bubble from = tripleToSwap.get(k);
			Bubble to = tripleToSwap.get((k + 1) % 3);
			ArrayList<Point> path = new ArrayList<Point>();
			path.add(new Point(from.i, from.j));
			path.add(new Point(to.i, to.j));
			to.setBubbleType(types[k]);
			to.setPathToMove(path);
			to.getSmiley().setPosMoving(from.xDip, from.yDip);
			to.getSmiley().moving = true;
			swappingBubbles.add(to);
		}
		clearSelection();
		currentState = BoardState.SWAPPING_BUBBLES;
		if (Settings.currentGameMode == GameMode.SKILL_BASED)
			gameProgressBar.addProgressUnits(-GameProgressBar.ROTATION_TO_UNITS_RATIO);
	}

	private void clearSelection() {
		for (Bubble selected : tripleToSwap)
			selected.setSelectionState(false);
		tripleToSwap.clear();
	}

	public boolean isDragging() {
		return dragging;
	}

	/**
	 * Drops a partial triple, as when a drag ends before the third smiley.
	 */
	public void resetTripleToSwap() {
		clearSelection();
		dragging = false;
	}

	/**
	 * A shake pops random smileys without points; the board then refills and cascades.
	 */
	public void reshuffleSmileys() {
		resetTripleToSwap();
		int cells = Settings.ROWS * Settings.COLUMNS;
		for (int k = 0; k < Math.min(Settings.SMILEYS_NUMBER_TO_DELETE_WHEN_RESHUFFLE, cells);) {
			Bubble b = bubbles[rand.nextInt(Settings.ROWS)][rand.nextInt(Settings.COLUMNS)];
			if (!b.toDeleteSmiley) {
				b.toDeleteSmiley = true;
				k++;
			}
		}
		chainCount = 1;
		score.bonusForStones = false;
		popMarked(1);
	}

	public BoardState getCurrentState() {
		return currentState;
	}

	public GameProgressBar getGameProgressBar() {
		return gameProgressBar;
	}

	public void setSoundManager(SoundManager soundManager) {
		this.soundManager = soundManager;
	}

	/**
	 * The board and its timer stop while the main menu shows.
	 */
	public void showMenuMode() {
		menuMode = true;
		pauseTimeAttackTimer();
	}

	public void hideMenuMode() {
		menuMode = false;
	}

	public void draw(Canvas c, Paint paint) {
		for (int i = 0; i < Settings.ROWS; i++)
			for (int j = 0; j < Settings.COLUMNS; j++)
				bubbles[i][j].draw(c);
	}

	public void drawProgressBar(Canvas c, Paint paint) {
		gameProgressBar.draw(c, paint);
	}

	public void drawGameLevel(Canvas c, Paint paint) {
		gameLevel.draw(c, paint);
	}

	public void drawShakeItAnimation(Canvas c) {
		if (SystemClock.uptimeMillis() < shakeItAnimationEndTime)
			bitmapManager.drawBitmap(c, shakeItBitmapRef, shakeItPosDip.x, shakeItPosDip.y);
	}
}
