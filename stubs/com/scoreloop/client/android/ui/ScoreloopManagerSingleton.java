// Plain stand-in for the Scoreloop score server's client, which is not available here. Scores are
// kept in memory for this process only.
package com.scoreloop.client.android.ui;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.scoreloop.client.android.core.model.Score;

public class ScoreloopManagerSingleton {

	/** Status given to the observer: the score was taken. */
	private static final int STATUS_SUCCESS = 1;

	private static final ScoreloopManagerSingleton instance = new ScoreloopManagerSingleton();
	private static final List<Score> scores = new ArrayList<Score>();

	private OnScoreSubmitObserver observer;

	public static void init(Context context) {
	}

	public static ScoreloopManagerSingleton get() {
		return instance;
	}

	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		this.observer = observer;
	}

	/**
	 * Keeps the score and tells the observer with STATUS_SUCCESS (1) and no error.
	 */
	public void onGamePlayEnded(Score score) {
		scores.add(score);
		if (observer != null)
			observer.onScoreSubmit(STATUS_SUCCESS, null);
	}

	/**
	 * @return the kept scores of the mode, best result first
	 */
	public static List<Score> getScores(int mode) {
		List<Score> list = new ArrayList<Score>();
		for (Score s : scores)
			if (s.getMode() != null && s.getMode() == mode)
				list.add(s);
		list.sort((a, b) -> Double.compare(b.getResult(), a.getResult()));
		return list;
	}
}
