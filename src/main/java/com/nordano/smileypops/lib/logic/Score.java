/*
 * Tracks the true total score and a displayed score that catches up by at most 3 points per
 * updateState. The best score rises whenever the displayed score passes it. incrementScore works
 * out base, combo and chain points, adds them to the total, and starts a popup through the
 * PopupScoreFactory, which Score updates and draws next to its own two number drawers. init
 * fetches the BitmapManager and places both drawers, and resetScore runs it again.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.NumberDrawer;

public class Score {
	private BitmapManager bitmapManager;
	
	private int totalScore = 0; // true score
	private int currentDisplayedScore = 0; // shown in scoreboard score (may be increasing step by step)
	/**
	 * Stays at 50 until setBestScore supplies a stored value.
	 */
	private int bestLocalScore = 50;
	/**
	 * Only setBestScore writes this, so it keeps the value loaded at start while bestLocalScore
	 * climbs during play.
	 */
	private int lastBestScore;
	private final int CUR_DISPLAYED_SCORE_STEP = 3;
	private int popupComboCount = 0;
	
	private PopupScoreFactory scoreFactory = null;
	private NumberDrawer currentDisplayedScoreDrawer = null;
	private NumberDrawer bestScoreDrawer = null;
	
	// Static drawing parameters
	private final int scoreTextBitmapRef = R.drawable.text_score_hdpi;
	private final Point scoreTextPosDip = new Point(2,6);
	
	private final int bestTextBitmapRef = R.drawable.text_best_hdpi;
	private final Point bestTextPosDip = new Point(192,3);
	
	private final int scoreBitmapRef = R.drawable.score_digits_hdpi;
	private final int scoreBitmapDigitWidthDip = 12;
		
	private final Point currentDisplayedScoreTopLeftDip = new Point(55,3);
	private final Point bestScoreTopLeftDip = new Point(318, 4);
	
	public boolean bonusForStones = true;
		
	public Score() {
		scoreFactory = new PopupScoreFactory();
		
		currentDisplayedScoreDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip); 
		bestScoreDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip); 
	}
	
	public void init() {
		bitmapManager = BitmapManager.getInstance();
		currentDisplayedScoreDrawer.init(currentDisplayedScore, currentDisplayedScoreTopLeftDip.x, currentDisplayedScoreTopLeftDip.y, false);
		bestScoreDrawer.init(bestLocalScore, bestScoreTopLeftDip.x, bestScoreTopLeftDip.y, true);
	}
	
	public void cleanUp() {
		scoreFactory.cleanUp();
		scoreFactory = null;
		currentDisplayedScoreDrawer.cleanUp();
		currentDisplayedScoreDrawer = null;
		bestScoreDrawer.cleanUp();
		bestScoreDrawer = null;
	}
	
	public int getCurScore() {
		return totalScore;
	}
	
	/**
	 * Setting both values skips the catch-up animation.
	 */
	public void setCurScore(int curScore) {
		this.currentDisplayedScore = curScore;
		this.totalScore = curScore;
		currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
	}
	
	public void resetScore() {
		this.currentDisplayedScore = 0;
		this.totalScore = 0;
		init();
		currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
	}
	
	public int getBestScore() {
		return bestLocalScore;
	}
	
	public void setBestScore(int score) {
		bestLocalScore = score;
		lastBestScore = score;
		bestScoreDrawer.setNumberToDraw(bestLocalScore);
	}
	
	/**
	 * Jumps the display straight to the total instead of stepping 3 at a time, and still lifts the
	 * best score if it was passed.
	 */
	public void updateCurrentScoreInstantly() {
		if (currentDisplayedScore != totalScore) {
			currentDisplayedScore = totalScore;
			currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
		}
		if (currentDisplayedScore > bestLocalScore) {
			bestLocalScore = currentDisplayedScore;
			bestScoreDrawer.setNumberToDraw(bestLocalScore);
		}
	}
	
	
	public int incrementScore(int poppedCount, int popupCombo, int chainCount, int poppedStones, int x, int y) {
		
		int curScoreBonus = bonusForStones ? 1 : 0; 
		
		popupComboCount = 1;
		// A popupCombo of 1 or less counts as 1 and yields no combo bonus.
		if(popupCombo > 1) {
			popupComboCount = popupCombo;
		}
		
		
		// This reduces to n(n-1)/2, which is always a whole number. For example, 5 popped gives
		// (25 - 2 - 3) / 2 = 10, and 2 popped gives 1.
		int baseScore = (poppedCount * poppedCount - 2 - (poppedCount - 2))/2;
		baseScore += poppedStones * 10;
		int comboBonus = (int)((popupComboCount - 1) * 5 * Settings.SCORE_MULTIPLIER);
		
		// A chainCount of 1 gives no chain bonus. Each further chain step adds 3 times the
		// multiplier.
		int chainBonus = (int)((chainCount - 1) * 3 * Settings.SCORE_MULTIPLIER);
		
		baseScore = (int) (baseScore * Settings.SCORE_MULTIPLIER * curScoreBonus);
				
		int newCurrScoreBonus = baseScore + comboBonus + chainBonus;
		
		totalScore += newCurrScoreBonus;
		
		// The three parts are passed separately so the popup can show the combo and chain lines
		// only when they are positive.
		scoreFactory.AddNewPopupScore(baseScore, comboBonus, chainBonus, x, y);
		
		bonusForStones = true;
		
		return newCurrScoreBonus;
	}
	
	
	public void updateState() {
		scoreFactory.updateState();		
		if(currentDisplayedScore < totalScore) {
			// Example: displayed 10 and total 14 show 13 after one update, then 14 after the next,
			// because of the clamp.
			currentDisplayedScore += CUR_DISPLAYED_SCORE_STEP; 
			if(currentDisplayedScore > totalScore) {
				currentDisplayedScore = totalScore;
			}
			
			currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
		}
		// The best score follows the displayed score, not the total, so it rises in step with the
		// counter.
		if (currentDisplayedScore > bestLocalScore) {
			bestLocalScore = currentDisplayedScore;
			bestScoreDrawer.setNumberToDraw(bestLocalScore);
		}
	}
	
	public void draw(Canvas c) {
		if(bitmapManager != null) {
			bitmapManager.drawBitmap(c, scoreTextBitmapRef, scoreTextPosDip.x, scoreTextPosDip.y);
			bitmapManager.drawBitmap(c, bestTextBitmapRef, bestTextPosDip.x, bestTextPosDip.y);
		}
		
		currentDisplayedScoreDrawer.draw(c);
		bestScoreDrawer.draw(c);
		// Popups are drawn last so they appear over the scoreboard.
		scoreFactory.draw(c);
	}

	public int getLastBestScore() {
		return lastBestScore;
	}	
}
