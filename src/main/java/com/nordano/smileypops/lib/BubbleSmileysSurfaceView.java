/*
 * Runs the game on one BubbleSmileysThread that is built with the view and started the first time
 * the surface is created, and queues the player's touches on that thread as pooled UserInputEvent
 * objects. Every other public method hands a request about the menu, a restart, a shake, scores or
 * the saved board straight to that thread. Surface changes and destruction do nothing, so the
 * thread keeps the game whether or not a surface exists.
 */
package com.nordano.smileypops.lib;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nordano.smileypops.lib.logic.Score;

/**
 * The game's drawing surface. It owns the game thread, starts it when the surface is first
 * created, and hands it the player's touches. The thread lives until the process ends.
 */
public class BubbleSmileysSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private BubbleSmileysThread gameThread;

    public BubbleSmileysSurfaceView(Context context, Handler handler) {
        super(context);
        getHolder().addCallback(this);
        gameThread = new BubbleSmileysThread(this, handler);
        setFocusable(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread may be started only once, so a surface created again later finds the thread
        // past NEW and skips the start.
        if (gameThread.getState() == Thread.State.NEW) {
            gameThread.setRunning(true);
            gameThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action;
        // Actions map to the codes UserInputEvent reads: 3 down, 4 move, 5 up. Other actions, such
        // as a cancel, are consumed without being passed on.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                action = 3;
                break;
            case MotionEvent.ACTION_MOVE:
                action = 4;
                break;
            case MotionEvent.ACTION_UP:
                action = 5;
                break;
            default:
                // True is still returned so the view keeps receiving the rest of the gesture.
                return true;
        }
        // Type 2 marks a touch, and the coordinates are cut to whole pixels.
        gameThread.feedInput(UserInputEvent.obtain(2, action, (int) event.getX(), (int) event.getY()));
        return true;
    }

    public BubbleSmileysThread getGameThread() {
        return gameThread;
    }

    public boolean isMenuShown() {
        return gameThread.getMainMenu().visible;
    }

    public void showMenu() {
        gameThread.getMainMenu().visible = true;
        // The factory may not exist yet, so in that case only the menu flag is set.
        if (gameThread.getBubbleFactory() != null)
            gameThread.getBubbleFactory().showMenuMode();
    }

    public boolean isInteractive() {
        return gameThread.isGameInitialised();
    }

    /**
     * clear starts a new game; otherwise the current mode's saved game goes on.
     */
    public void restartGame(boolean clear) {
        gameThread.resetGameObjects(clear);
    }

    public void onShake() {
        gameThread.onShake();
    }

    /**
     * The current mode's score shows its total at once.
     */
    public void updateScoreConstantly() {
        Score score = gameThread.getScoreByMode(Settings.currentGameMode);
        // The mode may have no score object, and then nothing is updated.
        if (score != null)
            score.updateCurrentScoreInstantly();
    }

    public int getCurScore(int gameMode) {
        return gameThread.getCurScore(gameMode);
    }

    public void setCurScore(int score, int gameMode) {
        gameThread.setCurScore(score, gameMode);
    }

    public int getBestScore(int gameMode) {
        return gameThread.getBestScore(gameMode);
    }

    public void setBestScore(int score, int gameMode) {
        gameThread.setBestScore(score, gameMode);
    }

    public String getSmileysPositions() {
        return gameThread.getSmileysPositions();
    }
}
