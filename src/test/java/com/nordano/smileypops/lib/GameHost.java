package com.nordano.smileypops.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.smileypops.lib.logic.BubbleFactory;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a run: starts SmileyPopsActivity as Android does, with the drawing surface
 * of BitmapSurfaceViewShadow, moves the clock on, and touches the screen.
 */
class GameHost {
    final ActivityController<SmileyPopsActivity> controller;
    final SmileyPopsActivity activity;
    final BubbleSmileysSurfaceView view;
    final BubbleSmileysThread thread;

    private GameHost(ActivityController<SmileyPopsActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        view = (BubbleSmileysSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        thread = view.getGameThread();
    }

    /**
     * A new process: the static state starts over, as after the System.exit of onDestroy.
     */
    static void newProcess() {
        Settings.numberOfUnitsLeftSkilledMode = GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR / 2;
        Settings.numberOfUnitsLeftTimeAttackMode = GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR / 2;
        Settings.AFTER_SUBMISSION = false;
        Settings.soundOn = true;
        Settings.currentGameMode = 4;
        SmileyPopsActivity.SmileyPos_Skilled = "5";
        SmileyPopsActivity.SmileyPos_TimeAttack = "4";
        SmileyPopsActivity.SmileyPos_Freestyle = "3";
    }

    /** Starts the game and runs it until the main menu is up. */
    static GameHost launch() throws InterruptedException {
        newProcess();
        GameHost host = new GameHost(Robolectric.buildActivity(SmileyPopsActivity.class).setup());
        host.runUntil(host.view::isInteractive);
        host.run(100);
        return host;
    }

    static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Lets the game thread and the main looper run while the clock goes on ms milliseconds. */
    void run(int ms) throws InterruptedException {
        for (int i = 0; i < ms; i += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs until the condition holds, 20 s of game time at most. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            run(20);
    }

    void touch(int action, int xPix, int yPix) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xPix, yPix, 0));
    }

    void tap(int xPix, int yPix) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, xPix, yPix);
        touch(MotionEvent.ACTION_UP, xPix, yPix);
        run(40);
    }

    BubbleFactory board() {
        return thread.getBubbleFactory();
    }

    Rect cell(int i, int j) {
        return board().get(i, j).rectArea;
    }

    void tapCell(int i, int j) throws InterruptedException {
        tap(cell(i, j).centerX(), cell(i, j).centerY());
    }

    /** One drag from the first cell across the others. */
    void drag(int[]... cells) throws InterruptedException {
        Rect first = cell(cells[0][0], cells[0][1]);
        touch(MotionEvent.ACTION_DOWN, first.centerX(), first.centerY());
        Rect last = first;
        for (int k = 1; k < cells.length; k++) {
            last = cell(cells[k][0], cells[k][1]);
            touch(MotionEvent.ACTION_MOVE, last.centerX(), last.centerY());
        }
        touch(MotionEvent.ACTION_UP, last.centerX(), last.centerY());
        run(40);
    }

    /**
     * Plays the mode from the main menu with the given saved board (one digit a cell, row by
     * row).
     */
    void enterMode(int mode, String board) throws InterruptedException {
        switch (mode) {
            case 3:
                SmileyPopsActivity.SmileyPos_Skilled = board;
                break;
            case 4:
                SmileyPopsActivity.SmileyPos_TimeAttack = board;
                break;
            default:
                SmileyPopsActivity.SmileyPos_Freestyle = board;
        }
        // the menu buttons stand 85 dip from the left, at 69, 145 and 222 dip from the top
        tap(100, new int[] { 69, 145, 222 }[mode - 3] + 10);
        runUntil(() -> Settings.currentGameMode == mode && board().getSmileysPositions().equals(board)
                && board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
    }

    /** Runs until the board is still again after a move that changed it. */
    void settle(String before) throws InterruptedException {
        runUntil(() -> !board().getSmileysPositions().equals(before)
                && board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
    }

    void stop() throws InterruptedException {
        thread.setRunning(false);
        thread.join(2000);
    }
}
