/*
 * Preallocates ten PopupScore objects in a stack and hands them out as scores appear. Each one
 * moves into the active list and goes back to the stack once its animation ends, so play needs no
 * new allocations. The pool never grows, so more than ten popups alive at once would make
 * Stack.pop throw EmptyStackException.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;

import java.util.LinkedList;
import java.util.Stack;

/*
 * Creates and manage a set of PopupScore objects
 * Uses pool to avoid memory allocations in run-time.
 */
public class PopupScoreFactory {
	
	private LinkedList<PopupScore> currentPopupScores = null;
	private Stack<PopupScore> popupScoresPool = null;
	
	private int POPUP_SCORES_POOL_SIZE = 10;
	
	public PopupScoreFactory() {
		popupScoresPool = new Stack<PopupScore>();		
		currentPopupScores = new LinkedList<PopupScore>();
				
		for(int i = 0; i < POPUP_SCORES_POOL_SIZE; i++) {
			popupScoresPool.push(new PopupScore());
		}
	}
	
	public void cleanUp() {
		for(PopupScore curPopupScore : currentPopupScores) {
			curPopupScore.cleanUp();
		}		
		for(PopupScore curPopupScore : popupScoresPool) {
			curPopupScore.cleanUp();
		}
		
		currentPopupScores = null;
		popupScoresPool = null;
	}
	
	/**
	 * The popped instance is fully reset by init, so whatever state it kept from an earlier use
	 * does not matter.
	 */
	public void AddNewPopupScore(int baseScore, int combo, int chain, int x, int y) {
		PopupScore newScore = popupScoresPool.pop(); 
		newScore.init(baseScore, combo, chain, x, y);
		
		currentPopupScores.add(newScore);
	}
	
	public void updateState() {
		PopupScore curPopupScore = null;
		int size = currentPopupScores.size();
		
		for(int i = 0; i < size; i++) {
			curPopupScore = currentPopupScores.get(i);
			curPopupScore.updateState();
			if(curPopupScore.isAnimationFinished()) {
				currentPopupScores.remove(i);
				// The size is read again so the loop bound follows the shortened list.
				size = currentPopupScores.size();
				// the next element has shifted into slot i
				i--;
				
				// A finished popup returns to the pool at once and can be reused by the next
				// AddNewPopupScore call.
				popupScoresPool.push(curPopupScore);
			}
		}
	}
		
	public void draw(Canvas c) {
		PopupScore curPopupScore = null;
		int size = currentPopupScores.size();
		for(int i = 0; i < size; i++) {
			curPopupScore = currentPopupScores.get(i);
			curPopupScore.draw(c);
		}
	}
	
}
