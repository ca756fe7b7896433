package com.nordano.smileypops.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.smileypops.lib.logic.SmileyType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The board's jobs, played through the screen: the touches go to the game thread, which runs the
 * board.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class)
public class BoardTest {
    // No line anywhere: cell (i, j) holds kind (j + 2i) % 5, and no rotation of it makes one.
    static final String PLAIN = "0123423401401231234034012012342340140123";
    // Rotating (6,0), (7,0), (6,1) makes the line (7,0), (7,1), (7,2) of kind 0.
    static final String ROW_LINE = "0123423401401231234034012012340340140023";

    private GameHost host;

    @Before
    public void launch() throws InterruptedException {
        host = GameHost.launch();
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private int unitsLeft() {
        return BoardRulesTest.unitsLeft(host.board());
    }

    @Test
    public void dragAndTapsRotateThreeNeighbours() throws InterruptedException {
        host.enterMode(5, PLAIN);
        // more touches than the queue holds while paused neither block the screen nor the game
        host.thread.pauseGame();
        Thread touches = new Thread(() -> {
            for (int k = 0; k < 30; k++)
                host.thread.feedInput(UserInputEvent.obtain(2, 4, 1, 1));
        });
        touches.setDaemon(true);
        touches.start();
        touches.join(2000);
        assertFalse(touches.isAlive());
        host.thread.resumeGame();
        host.run(200);

        host.drag(new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 1, 0 });
        host.settle(PLAIN);
        // each smiley moves to the cell touched after it, the last to the first
        String rotated = "2023413401401231234034012012342340140123";
        assertEquals(rotated, host.board().getSmileysPositions());

        // a drag that ends after two smileys is dropped, so the tap after it starts anew
        host.drag(new int[] { 3, 2 }, new int[] { 3, 3 });
        host.tapCell(4, 3);
        // a smiley that isn't next to the selected ones starts a new selection
        host.tapCell(0, 4);
        host.tapCell(3, 2);
        host.tapCell(3, 3);
        assertEquals(rotated, host.board().getSmileysPositions());
        host.tapCell(4, 3);
        host.settle(rotated);
        assertEquals("2023413401401231213034042012342340140123", host.board().getSmileysPositions());
    }

    @Test
    public void aLinePopsScoresAndNewSmileysFallIn() throws InterruptedException {
        host.enterMode(5, ROW_LINE);

        host.drag(new int[] { 6, 0 }, new int[] { 7, 0 }, new int[] { 6, 1 });
        host.runUntil(() -> host.board().getCurrentState() == BubbleFactory.BoardState.POPPING_BUBBLES);
        assertEquals(3, host.view.getCurScore(5));
        host.runUntil(() -> host.board().getCurrentState() == BubbleFactory.BoardState.FALLING_BUBBLES);
        host.runUntil(() -> host.board().getCurrentState() != BubbleFactory.BoardState.FALLING_BUBBLES);

        // the smileys above the line fell a row and new ones came in at the top
        String board = host.board().getSmileysPositions();
        assertEquals("3401201234234014012312340340120134423", board.substring(3));
        assertTrue(board.substring(0, 3).matches("[0-" + SmileyType.STONE + "]{3}"));
    }

    @Test
    public void skilledRotationsAndTimeAttackSecondsDrainTheBar() throws InterruptedException {
        host.enterMode(3, PLAIN);
        int units = unitsLeft();
        host.tapCell(0, 0);
        host.tapCell(0, 1);
        host.tapCell(1, 0);
        host.settle(PLAIN);
        assertEquals(units - GameProgressBar.ROTATION_TO_UNITS_RATIO, unitsLeft());

        host.view.showMenu();
        host.enterMode(4, PLAIN);
        units = unitsLeft();
        host.run(3000);
        int lost = units - unitsLeft();
        assertTrue(lost >= 2 * GameProgressBar.SECOND_TO_UNITS_RATIO && lost <= 3 * GameProgressBar.SECOND_TO_UNITS_RATIO);
        // paused time doesn't count
        host.thread.pauseGame();
        host.run(2000);
        host.thread.resumeGame();
        host.run(40);
        assertTrue(units - unitsLeft() <= lost + GameProgressBar.SECOND_TO_UNITS_RATIO);
    }

    @Test
    public void aShakeReshufflesAndAFullBarEarnsOneBack() throws InterruptedException {
        host.enterMode(3, ROW_LINE);
        host.view.onShake();
        assertEquals(2, host.thread.getShakeView().getShakesLeft());
        // the shake's pop scores nothing
        assertEquals(BubbleFactory.BoardState.POPPING_BUBBLES, host.board().getCurrentState());
        assertEquals(0, host.view.getCurScore(3));
        host.settle(ROW_LINE);

        SmileyPopsActivity.SmileyPos_Skilled = ROW_LINE;
        host.view.restartGame(false);
        host.board().getGameProgressBar().addProgressUnits(GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR - unitsLeft());
        host.drag(new int[] { 6, 0 }, new int[] { 7, 0 }, new int[] { 6, 1 });
        host.runUntil(() -> Settings.currentLevelSkilledMode == 2);
        assertEquals(2, Settings.currentLevelSkilledMode);
        assertEquals(3, host.thread.getShakeView().getShakesLeft());
    }

    @Test
    public void anEmptyBarEndsTheGameWithTheDialog() throws InterruptedException {
        host.enterMode(3, PLAIN);
        host.board().getGameProgressBar().addProgressUnits(-GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR);
        host.runUntil(() -> host.board().getCurrentState() == BubbleFactory.BoardState.GAME_OVER);
        host.run(100);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.game_over_score).isShown());
    }
}
