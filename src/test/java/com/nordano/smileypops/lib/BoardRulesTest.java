/*
 * Tests the board's rules by driving BubbleFactory directly from the test thread. board() resets
 * the static Settings and loads a 40-digit layout. tap selects cells through the board's touch
 * calls. step moves Robolectric's clock 20 ms before each updateState. The shared Score and the
 * handler's game-over count carry results out to the assertions, and native graphics mode lets the
 * drawing test read real pixels.
 */
package com.nordano.smileypops.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.smileypops.lib.logic.BubbleFactory.BoardState;
import com.nordano.smileypops.lib.logic.Line;
import com.nordano.smileypops.lib.logic.Score;
import com.nordano.smileypops.lib.logic.SmileySprite;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules of the board, on boards laid out for each case (one digit a cell, row by row).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRulesTest {
    // Rotating the three cells makes the line of kind 0 that follows, on each axis in turn.
    static final String[] LINE_BOARDS = { BoardTest.ROW_LINE, "0123423401401231234034012002342340140123",
            "0123423401401231234034012012342300140123" };
    /**
     * For each layout, the three cells tapped in order; the same index in LINE_BOARDS and LINES
     * gives its board and the line of kind 0 it should make.
     */
    static final int[][][] LINE_ROTATIONS = { { { 6, 0 }, { 7, 0 }, { 6, 1 } }, { { 5, 1 }, { 6, 1 }, { 6, 2 } },
            { { 4, 2 }, { 5, 2 }, { 4, 3 } } };
    /**
     * The cells each rotation should set popping, checked one by one.
     */
    static final int[][][] LINES = { { { 7, 0 }, { 7, 1 }, { 7, 2 } }, { { 5, 0 }, { 6, 1 }, { 7, 1 } },
            { { 5, 2 }, { 6, 2 }, { 7, 1 } } };

    private final Score score = new Score();
    private int gameOvers = 0;
    /**
     * Built on the main looper, so a game-over message is counted only after the test idles that
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            if (m.what == SmileyPopsActivity.MESSAGE_GAME_OVER)
                gameOvers++;
        }
    };

    /**
     * Starts each case from scratch: newProcess resets the static state, both levels go back to 1,
     * and all three saved boards get the layout, so the factory reads it whatever the mode; the
     * shared score returns to zero.
     */
    private BubbleFactory board(int mode, String positions) {
        GameHost.newProcess();
        Settings.currentGameMode = mode;
        Settings.currentLevelSkilledMode = 1;
        Settings.currentLevelTimeAttackMode = 1;
        SmileyPopsActivity.SmileyPos_Skilled = positions;
        SmileyPopsActivity.SmileyPos_TimeAttack = positions;
        SmileyPopsActivity.SmileyPos_Freestyle = positions;
        score.resetScore();
        return new BubbleFactory(handler, null, score, true);
    }

    /**
     * Selects the cells one at a time at their centres, in the given order; after the third
     * neighbour the board rotates them.
     */
    private static void tap(BubbleFactory board, int[]... cells) {
        for (int[] cell : cells) {
            Rect r = board.get(cell[0], cell[1]).rectArea;
            board.processTouchDown(r.centerX(), r.centerY(), r.centerX(), r.centerY());
            board.processTouch(r.centerX(), r.centerY(), r.centerX(), r.centerY());
        }
    }

    /**
     * Moves the clock first, so each update sees 20 ms more time and the swap, pop and fall phases
     * advance.
     */
    private static void step(BubbleFactory board) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        board.updateState(SystemClock.uptimeMillis());
    }

    /** Runs the board until it is still; returns what each pop scored. */
    private List<Integer> settle(BubbleFactory board) {
        List<Integer> pops = new ArrayList<Integer>();
        int last = score.getCurScore();
        // i == 0 forces one step even if the board still reads INTERACTIVE right after the taps;
        // the cap of 1000 steps (20 s of clock) keeps a board that never settles from hanging the
        // test.
        for (int i = 0; i < 1000 && (i == 0 || board.getCurrentState() != BoardState.INTERACTIVE); i++) {
            step(board);
            // Each step that changes the score adds one entry, so a cascade appears as several
            // entries.
            if (score.getCurScore() != last)
                pops.add(score.getCurScore() - last);
            last = score.getCurScore();
        }
        return pops;
    }

    /**
     * saveToSettings copies the bar's units into Settings; mode 3 reads the skilled field, and
     * every other mode reads the time-attack one.
     */
    static int unitsLeft(BubbleFactory board) {
        board.getGameProgressBar().saveToSettings();
        return Settings.currentGameMode == 3 ? Settings.numberOfUnitsLeftSkilledMode
                : Settings.numberOfUnitsLeftTimeAttackMode;
    }

    private static int popping(BubbleFactory board) {
        int count = 0;
        for (int i = 0; i < Settings.ROWS; i++)
            for (int j = 0; j < Settings.COLUMNS; j++)
                if (board.get(i, j).getSmiley().getMode() == SmileySprite.MODE_POPPING)
                    count++;
        return count;
    }

    @Test
    public void aLineOfThreePopsOnEachAxis() {
        // board() resets the score each time, so every layout expects exactly 3.
        for (int axis = 0; axis < 3; axis++) {
            BubbleFactory board = board(5, LINE_BOARDS[axis]);
            tap(board, LINE_ROTATIONS[axis]);
            // Only the swap is run out, so the board is caught while it pops, before anything
            // falls.
            while (board.getCurrentState() == BoardState.SWAPPING_BUBBLES)
                step(board);
            assertEquals(BoardState.POPPING_BUBBLES, board.getCurrentState());
            assertEquals(3, popping(board));
            for (int[] cell : LINES[axis])
                assertEquals(SmileySprite.MODE_POPPING, board.get(cell[0], cell[1]).getSmiley().getMode());
            assertEquals(3, score.getCurScore());
        }
    }

    @Test
    public void aStoneNextToAPopPopsWithItAndScoresTen() {
        // a stone at (7,2), next to the diagonal line's last cell
        BubbleFactory board = board(3, "0123423401401231234034012002342340140523");
        assertEquals(1, Settings.currentNumberOfStones);
        tap(board, LINE_ROTATIONS[1]);
        while (board.getCurrentState() == BoardState.SWAPPING_BUBBLES)
            step(board);
        assertEquals(SmileySprite.MODE_POPPING, board.get(7, 2).getSmiley().getMode());
        assertEquals(3 + 10, score.getCurScore());
        assertEquals(0, Settings.currentNumberOfStones);
    }

    @Test
    public void aCascadeCountsAsTheNextChain() {
        // the diagonal line pops, and the smileys falling into its place make a row
        BubbleFactory board = board(5, "0123423401401231234034012012340340140123");
        tap(board, new int[] { 6, 0 }, new int[] { 6, 1 }, new int[] { 7, 0 });
        List<Integer> pops = settle(board);
        assertEquals(3, (int) pops.get(0));
        // the second chain adds 3 points
        assertTrue(pops.get(1) >= 3 + 3);
    }

    @Test
    public void onlySkilledRotationsCostUnits() {
        // No rotation of PLAIN makes a line, so the rotation's cost is the only change to the bar.
        BubbleFactory board = board(3, BoardTest.PLAIN);
        int units = unitsLeft(board);
        tap(board, new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 1, 0 });
        assertEquals(units - GameProgressBar.ROTATION_TO_UNITS_RATIO, unitsLeft(board));

        board = board(4, BoardTest.PLAIN);
        units = unitsLeft(board);
        tap(board, new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 1, 0 });
        assertEquals(units, unitsLeft(board));
    }

    @Test
    public void theTimeAttackTimerSkipsPausedAndMenuTime() {
        BubbleFactory board = board(4, BoardTest.PLAIN);
        int units = unitsLeft(board);
        long t = SystemClock.uptimeMillis();
        // From this first update, 2500 ms later charges two whole seconds and carries the 500 ms
        // left over.
        board.updateState(t);
        board.updateState(t + 2500);
        assertEquals(units - 2 * GameProgressBar.SECOND_TO_UNITS_RATIO, unitsLeft(board));
        board.pauseTimeAttackTimer();
        board.updateState(t + 10000);
        assertEquals(units - 2 * GameProgressBar.SECOND_TO_UNITS_RATIO, unitsLeft(board));
        // the half second before the pause still counts
        board.updateState(t + 10600);
        // Counted time is 2500 ms before the pause plus 600 ms after the update at t + 10000, 3100
        // ms in all, so one more whole second.
        assertEquals(units - 3 * GameProgressBar.SECOND_TO_UNITS_RATIO, unitsLeft(board));
        // Time with the menu shown is skipped; the 100 ms after hiding it brings the count to 3200
        // ms, still three seconds.
        board.showMenuMode();
        board.updateState(t + 20000);
        board.hideMenuMode();
        board.updateState(t + 20100);
        assertEquals(units - 3 * GameProgressBar.SECOND_TO_UNITS_RATIO, unitsLeft(board));
    }

    @Test
    public void anEmptyBarEndsTheGameOnceButNotInFreestyle() {
        BubbleFactory board = board(3, BoardTest.PLAIN);
        board.getGameProgressBar().addProgressUnits(-GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR);
        // Three steps are run, yet gameOvers must stay at 1, so the game-over message is sent only
        // once.
        for (int i = 0; i < 3; i++)
            step(board);
        // Delivers the queued message to the handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BoardState.GAME_OVER, board.getCurrentState());
        assertEquals(1, gameOvers);

        board = board(5, BoardTest.PLAIN);
        // Freestyle ignores an empty bar: the state stays INTERACTIVE and the count stays at 1
        // from the first half.
        board.getGameProgressBar().addProgressUnits(-GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR);
        step(board);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BoardState.INTERACTIVE, board.getCurrentState());
        assertEquals(1, gameOvers);
    }

    @Test
    public void aSavedBoardComesBackWithItsStonesAndLevel() {
        // replace turns every 12340 in the layout into 12345, adding stones to the one already
        // there.
        String stones = "0123423401401231234034012012342340140523".replace("12340", "12345");
        BubbleFactory board = board(3, stones);
        assertEquals(stones, board.getSmileysPositions());
        Settings.currentLevelSkilledMode = 4;
        // A second factory on the same saved state, now at level 4, must give back the same board,
        // and level 4's score multiplier is 2.5.
        board = new BubbleFactory(handler, null, score, true);
        assertEquals(stones, board.getSmileysPositions());
        assertEquals(2.5f, Settings.SCORE_MULTIPLIER, 0f);

        // an unreadable board gives a random one with the mode's stones; a new game, level 1
        SmileyPopsActivity.SmileyPos_Skilled = "0";
        board = new BubbleFactory(handler, null, score, false);
        String random = board.getSmileysPositions();
        assertEquals(40, random.length());
        // Stones are counted as the length lost when every 5 is removed.
        assertEquals(Settings.MAX_NUMBER_OF_STONES_SKILLED_MODE, random.length() - random.replace("5", "").length());
        assertEquals(1, Settings.currentLevelSkilledMode);
        assertEquals(GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR / 2, Settings.numberOfUnitsLeftSkilledMode);
    }

    @Test
    public void aLevelUpShowsTheShakeItAnimation() {
        BitmapManager.init(new View(GameHost.context()));
        BubbleFactory board = board(3, BoardTest.ROW_LINE);
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        board.drawShakeItAnimation(new Canvas(screen));
        // Before a level up, the animation leaves the pixel at (160, 220) fully transparent.
        assertEquals(0, screen.getPixel(160, 220));

        // Fills the bar to one unit below full, so the pop of the line fills it and raises the
        // level to 2.
        board.getGameProgressBar().addProgressUnits(GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR - 1 - unitsLeft(board));
        tap(board, LINE_ROTATIONS[0]);
        while (board.getCurrentState() == BoardState.SWAPPING_BUBBLES)
            step(board);
        assertEquals(2, Settings.currentLevelSkilledMode);
        board.drawShakeItAnimation(new Canvas(screen));
        assertTrue(screen.getPixel(160, 220) != 0);
    }

    @Test
    public void aVerticalLineGivesItsXForAnyY() {
        // x1 equals x2, so the line has no slope; getInverseValue must still return that x, both
        // from the constructor and after set.
        assertEquals(2f, new Line(2f, 1f, 2f, 9f).getInverseValue(5f), 0f);
        Line line = new Line(1f, 1f);
        line.set(3f, 1f, 3f, 9f);
        assertEquals(3f, line.getInverseValue(5f), 0f);
    }
}
