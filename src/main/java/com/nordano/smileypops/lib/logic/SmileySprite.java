/*
 * One smiley on the board, tied to a Bubble whose dip coordinates set its position. It owns two
 * animations: the waiting one is started at init, while the popping one is drawn 16 dip up and to
 * the left and starts only when prepareToBeDeleted is called. On each updateState the mode decides
 * which animation advances and is drawn. isDeleting is true while popping mode shows a popping
 * animation that has started but not finished, and stopAnimation resets that animation. The type
 * is chosen at random in the constructor and can be swapped later with setType.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.graphics.AnimatedSprite;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.utils.StatUtils;

/**
 * Element which can be drawn and has a sequence of phases (Bubble Element Modes):
 * MODE_WAITING,
 * MODE_POPPING,   
 *
 */
public class SmileySprite {
		
	public static final int MODE_WAITING = 0;
	public static final int MODE_POPPING = 1;	
	public static final int MODE_SELECTED = 2;	
		
	private Point posDipMoving = new Point(0,0);
	private Point poppingPosOffset = new Point(-16,-16);
	private int curMode = MODE_WAITING;
	private int smileyType;
	private Bubble assignedBubble;
	
	// Animation stuff
	private AnimatedSprite curAnimSpriteToDraw;
	private AnimatedSprite animatedSpriteWaiting;
	private AnimatedSprite animatedSpritePopping;
	
	private BitmapManager bitmapManager;	
	
	private int selectionBitmapRef = R.drawable.selection_hdpi;
	
	public boolean moving;
	public int lengthDip;
	public int length;
	public int xPixMoving;	
	public int yPixMoving;
	public static int speedDip = 3;
	public float shrinkingRadius; 
		
	public SmileySprite(Bubble bubble) {
		assignedBubble = bubble;
		
		posDipMoving.x = assignedBubble.xDip;
		posDipMoving.y = assignedBubble.yDip;
		
		// lengthDip is half the bubble's vertical side. length is that value converted with the
		// X-axis pixel conversion, and shrinkingRadius starts equal to it.
		lengthDip = assignedBubble.sideLengthDipY / 2;		
		moving = false;
		length = StatUtils.dipToPixel_X(lengthDip);
		
		smileyType = SmileyType.getNewRandomType();
		
		shrinkingRadius = length;
		
		animatedSpriteWaiting = new AnimatedSprite();
		animatedSpritePopping = new AnimatedSprite();
		
		// Runs last because init initialises both AnimatedSprite objects created just above.
		init();		
	}
	
	public void init() {
		bitmapManager = BitmapManager.getInstance();
		
		resetCoordinates();
		
		animatedSpriteWaiting.init(SmileyType.getSmileyBitmapRef(smileyType), 
								   SmileyType.getSmileyFrameIndexesRef(smileyType), 
			                       SmileyType.getSmileyFrameDelaysRef(smileyType),
			                       true, posDipMoving.x, posDipMoving.y);
		animatedSpriteWaiting.start();
		
		// The popping animation is only initialised here, not started. prepareToBeDeleted starts
		// it later.
		animatedSpritePopping.init(SmileyType.getPoppingSmileyBitmapRef(smileyType), 
								   SmileyType.getPoppingSmileyFrameIndexesRef(smileyType), 
			                       SmileyType.getPoppingSmileyFrameDelaysRef(smileyType),
			                       false, posDipMoving.x + poppingPosOffset.x, posDipMoving.y + poppingPosOffset.y);
	}
	
	/**
	 * Returns the live Point, so changing it moves neither animation. setPosMoving is the method
	 * that keeps them aligned.
	 */
	public Point getPosMoving() {
		return posDipMoving;
	}
	
	public int getMode() {
		return curMode;
	}
	
	public void setMode(int curMode) {
		this.curMode = curMode;
	}
	
	public boolean isDeleting() {
		return (curMode == MODE_POPPING  && animatedSpritePopping.isStarted() && !animatedSpritePopping.isFinished());
	}
	
	public void setPosMoving(int xDip, int yDip) {
		posDipMoving.x = xDip;
		posDipMoving.y = yDip;
		
		animatedSpriteWaiting.setPosition(xDip, yDip);
		// Both animations are moved together so switching modes never makes the sprite jump.
		animatedSpritePopping.setPosition(poppingPosOffset.x + xDip, poppingPosOffset.y + yDip);
	}
	
	public void prepareToBeDeleted() {
		animatedSpritePopping.start();
	}
	
	public void stopAnimation() {
		animatedSpritePopping.reset();
	}
	
	public void updateState(long dt) {
		// Selected smileys keep the waiting animation, and draw adds the selection bitmap on top.
		// Any other mode value shows the popping animation.
		if( (curMode == MODE_WAITING) || (curMode == MODE_SELECTED)) {
			curAnimSpriteToDraw = animatedSpriteWaiting;
		} else {
			curAnimSpriteToDraw = animatedSpritePopping;
		}
		curAnimSpriteToDraw.updateState(dt);
	}

	public void draw(Canvas c) {
		if(bitmapManager != null) {						
			// This stays null until the first updateState, so before that only the selection
			// bitmap can appear.
			if(curAnimSpriteToDraw != null) {
				curAnimSpriteToDraw.draw(c);
			}
			
			if(curMode == MODE_SELECTED) {
				bitmapManager.drawBitmap(c, selectionBitmapRef, posDipMoving.x, posDipMoving.y);
			}
		}
	}

	public Bubble getAssignedBubble() {
		return assignedBubble;
	}

	public void setAssignedBubble(Bubble assignedBubble) {
		this.assignedBubble = assignedBubble;
	}

	public void resetCoordinates() {
		setPosMoving(assignedBubble.xDip, assignedBubble.yDip);
	}
	
	public void resetCoordinatesByBubble(Bubble bubble) {
		setPosMoving(bubble.xDip, bubble.yDip);
	}

	public int getType() {
		return smileyType;
	}

	public void setType(int smileyType) {
		this.smileyType = smileyType;
		// A type of -1 is stored, but both animations keep their current type.
		if(smileyType != -1) {
			changeType(smileyType);
		}
	}
	
	public void changeType(int smileyType) {
		animatedSpriteWaiting.changeTypeWaiting(smileyType);
		animatedSpritePopping.changeTypePopping(smileyType);		
	}
}
