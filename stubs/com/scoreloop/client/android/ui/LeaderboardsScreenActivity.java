// Plain stand-in for the Scoreloop leaderboard screen, which is not available here. It lists the
// scores kept by ScoreloopManagerSingleton.
package com.scoreloop.client.android.ui;

import java.util.List;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scoreloop.client.android.core.model.Score;

/**
 * Lists this process's in-memory scores for the intent's mode (default 3), best first, as plain
 * text lines.
 */
public class LeaderboardsScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int mode = getIntent().getIntExtra("mode", 3);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Leaderboard");
		layout.addView(title);

		List<Score> scores = ScoreloopManagerSingleton.getScores(mode);
		if (scores.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText("No scores yet");
			layout.addView(empty);
		}
		for (int i = 0; i < scores.size(); i++) {
			TextView line = new TextView(this);
			line.setText((i + 1) + ". " + Math.round(scores.get(i).getResult()));
			layout.addView(line);
		}
		setContentView(layout);
	}
}
