/*
 * A floating score label that is reused rather than rebuilt. init places a score number, a
 * plus-sign bitmap and optional combo and chain lines relative to a start position. Each
 * updateState moves the whole group down by one y unit, and after 50 updates isAnimationFinished
 * reports true so the owner can recycle it. The three NumberDrawers are created once in the
 * constructor and only re-initialised by init, so init must run before updateState. draw skips
 * everything until init has fetched the bitmap manager, and again after cleanUp.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.NumberDrawer;

public class PopupScore {
		
	public Point curPosDip = new Point(0,0);
		
	private BitmapManager bitmapManager;
	
	private int curAnimationFrameCounter = 0; 
	/**
	 * moveText bumps the counter once per updateState, so the label is finished after exactly 50
	 * updates, counted from the last init.
	 */
	private final int MAX_ANIMATION_FRAMES = 50;
	
	// Bitmap refs
	private final int scoreBitmapRef = R.drawable.score_popup_digits_hdpi; 
	private final int scoreBitmapDigitWidthDip = 12;
	private final int comboBitmapRef = R.drawable.text_combo_hdpi;	
	private final int chainBitmapRef = R.drawable.text_chain_hdpi;
	private final int plusBitmapRef = R.drawable.plus_hdpi;
	
	
	private NumberDrawer scoreDrawer = null;
	private final Point plusOffsetDip = new Point(8, 3);
	
	// Start drawing parameters
	private int comboBonus = 0;
	private NumberDrawer comboNumberDrawer = null;
	private final Point comboNumberOffsetDip = new Point(80, 20);
	private Point comboTextPosDip = new Point(0, 0);
	
	private int chainBonus = 0;
	private NumberDrawer chainNumberDrawer = null;
	private final Point chainNumberOffsetDip = new Point(73, 45);
	private Point chainTextPosDip = new Point(0, 0);
	
	private int BASIC_SCORE_OFFSET = 37;
	private final int CHAIN_TEXT_OFFSET_Y = -3;
	// End drawing parameters
	
	public PopupScore() {
		scoreDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
				
		comboNumberDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
		chainNumberDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
	}
	
	/**
	 * Resets the frame counter and every position, so a recycled instance keeps nothing from its
	 * previous use.
	 */
	public void init(int score, int comboBonus, int chainBonus, int x, int y) {
		bitmapManager = BitmapManager.getInstance();
		
		this.comboBonus = comboBonus;
		this.chainBonus = chainBonus;
		
		
		curPosDip.x = x;
		curPosDip.y = y;		
		
		curAnimationFrameCounter = 0;
		
		// The score number sits 37 dip right of the start position, leaving room for the plus sign
		// drawn 8 dip to its left and 3 dip lower.
		scoreDrawer.init(score, curPosDip.x + BASIC_SCORE_OFFSET, curPosDip.y, false);
		
		// Example with a start of (0, 0): the combo number goes at (80, 20) and its label at (0,
		// 20).
		comboNumberDrawer.init(comboBonus, curPosDip.x + comboNumberOffsetDip.x, curPosDip.y + comboNumberOffsetDip.y, false);
		comboTextPosDip.x = curPosDip.x;
		comboTextPosDip.y = curPosDip.y + comboNumberOffsetDip.y;
		
		// With the same start of (0, 0), the chain number goes at (73, 45) and its label at (0,
		// 42) because of the -3 text offset.
		chainNumberDrawer.init(chainBonus, curPosDip.x + chainNumberOffsetDip.x, curPosDip.y + chainNumberOffsetDip.y, false);
		chainTextPosDip.x = curPosDip.x;
		chainTextPosDip.y = curPosDip.y + chainNumberOffsetDip.y + CHAIN_TEXT_OFFSET_Y;
	}
	
	public void cleanUp() {				
		curPosDip = null;
		bitmapManager = null;
		
		scoreDrawer.cleanUp();
		comboNumberDrawer.cleanUp();
		chainNumberDrawer.cleanUp();
		
		scoreDrawer = null;
		comboNumberDrawer = null;
		chainNumberDrawer = null;
	}
		
	public void updateState() {
		moveText();		
	}
	
	/**
	 * Only y changes here. The x values stay where init put them, so the group slides straight
	 * down while keeping its layout.
	 */
	private final void moveText() {
		curPosDip.y++;
		scoreDrawer.posDip.y = curPosDip.y;
		scoreDrawer.posDip.x = curPosDip.x + BASIC_SCORE_OFFSET;
		
		comboNumberDrawer.posDip.y = curPosDip.y + comboNumberOffsetDip.y;
		comboTextPosDip.y = comboNumberDrawer.posDip.y;
		
		chainNumberDrawer.posDip.y = curPosDip.y + chainNumberOffsetDip.y;
		chainTextPosDip.y = chainNumberDrawer.posDip.y + CHAIN_TEXT_OFFSET_Y;
		
		curAnimationFrameCounter++;		
	}
	
	public boolean isAnimationFinished() {
		return (curAnimationFrameCounter >= MAX_ANIMATION_FRAMES);
	}
	
	public void draw(Canvas c) {
		if(bitmapManager != null) {
			if(scoreDrawer != null) {				
				bitmapManager.drawBitmap(c, plusBitmapRef, scoreDrawer.posDip.x - plusOffsetDip.x, scoreDrawer.posDip.y + plusOffsetDip.y);
				scoreDrawer.draw(c);
				
				// A bonus of zero or less hides both its label and its number, so a plain pop
				// shows only the plus sign and the score.
				if(comboBonus > 0) {
					bitmapManager.drawBitmap(c, comboBitmapRef, comboTextPosDip.x, comboTextPosDip.y);
					comboNumberDrawer.draw(c);
				}
				if(chainBonus > 0) {
					bitmapManager.drawBitmap(c, chainBitmapRef, chainTextPosDip.x, chainTextPosDip.y);
					chainNumberDrawer.draw(c);					
				}
			}
		}
	}	
}
