// Plain stand-in for the Scoreloop score server's submit observer, which is not available here.
package com.scoreloop.client.android.ui;

/**
 * Told when a score submitted through ScoreloopManagerSingleton.onGamePlayEnded is done.
 */
public interface OnScoreSubmitObserver {

	void onScoreSubmit(int status, Exception error);
}
