/*
 * Plays a frame animation for one sprite: init or a changeType method loads a frame index sequence
 * and a cumulative delay sequence, start arms it, updateState picks the current frame from elapsed
 * time, and draw hands that frame to the BitmapManager at the sprite's position. The first
 * updateState after start records the start time, so timing counts from that call's timeMs rather
 * than from start itself. A non-looped sprite stops drawing once elapsed time passes the last
 * delay, while a looped one wraps by moving its start time forward.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import com.nordano.smileypops.lib.logic.SmileyType;

public class AnimatedSprite 
{	
	// ---- Private members
	private BitmapManager bitmapManager;
	
	// Bitmap reference to the source frames bitmap
	private int spriteFramesBitmapRef;
	
	private Point posDip = new Point(0, 0);

	// If not looped, the sprite finishes after one iteration over all frames
	private boolean isLooped;
	private boolean isFinished = false;
	private boolean isStarted = false;
	
	/**
	 * Indexes into the frames bitmap, one per step; step i is shown until frameDelaySequence[i] ms
	 * have elapsed.
	 */
	private int[] frameIndexSequence;
	// defined in ms, cumulative from the start of the animation (zero) to frameDelaysSequence[totalFrameCount-1]
	private int[] frameDelaySequence;
	private int totalFramesCount;
	// total length of the whole sprite animation ms. [frameDelays[length-1]]
	private int animationCycleLengthMs;
	/**
	 * -1 means the first updateState after start has not run yet; that call replaces it with its
	 * own timeMs.
	 */
	private long timeAnimationStartedMs = -1;
	
	/**
	 * A frame index, not a step index, chosen by the last updateState and passed to
	 * drawBitmapFrame.
	 */
	private int curFrameIndexToDraw;
	
	public void init(int spritesBitmapRef, int[] _frameIndices, int[] _frameDelays, boolean isLooped, int xDip, int yDip)
	{
		bitmapManager = BitmapManager.getInstance();	
		
		// A length mismatch is only logged and initialisation carries on.
		if (_frameDelays.length != _frameIndices.length)
		{
			Log.e("Smiley Pops", "frameDelays.length != frameIndexes.length");
		}

		this.spriteFramesBitmapRef = spritesBitmapRef;
		this.frameIndexSequence = _frameIndices;
		this.frameDelaySequence = _frameDelays;
		this.isLooped = isLooped;
		
		this.posDip.x = xDip;
		this.posDip.y = yDip;
		
		this.totalFramesCount = frameIndexSequence.length;
		// The last cumulative delay is the cycle length, so the sequences must be non-empty or
		// this index becomes -1.
		this.animationCycleLengthMs = frameDelaySequence[totalFramesCount - 1];
		
		isFinished = false;
		isStarted = false;
	}
	
	/**
	 * Swaps in the waiting frames for a smiley type without touching timing or started state, so a
	 * running animation continues with the new sequence measured from its old start time.
	 */
	public void changeTypeWaiting(int smileyType)
	{
		this.spriteFramesBitmapRef = SmileyType.getSmileyBitmapRef(smileyType);
		this.frameIndexSequence = SmileyType.getSmileyFrameIndexesRef(smileyType);
		this.frameDelaySequence = SmileyType.getSmileyFrameDelaysRef(smileyType);
		this.totalFramesCount = frameIndexSequence.length;
		this.animationCycleLengthMs = frameDelaySequence[totalFramesCount - 1];
	}
	
	/**
	 * Loads the popping frames; isLooped keeps the value set by init, so whether popping ends
	 * after one pass depends on that flag.
	 */
	public void changeTypePopping(int smileyType)
	{
		this.spriteFramesBitmapRef = SmileyType.getPoppingSmileyBitmapRef(smileyType);
		this.frameIndexSequence = SmileyType.getPoppingSmileyFrameIndexesRef(smileyType);
		this.frameDelaySequence = SmileyType.getPoppingSmileyFrameDelaysRef(smileyType);
		this.totalFramesCount = frameIndexSequence.length;
		this.animationCycleLengthMs = frameDelaySequence[totalFramesCount - 1];
	}
	
	
	/**
	 * posDip is not recreated, so setPosition or init after this throws NullPointerException; draw
	 * does nothing once bitmapManager is null.
	 */
	public void cleanUp()
	{
		this.frameIndexSequence = null;
		this.frameDelaySequence = null;
		this.posDip = null;
		
		this.bitmapManager = null;
		this.totalFramesCount = 0;
		this.animationCycleLengthMs = 0;
	}
	
	public void setPosition(int xDip, int yDip)
	{
		posDip.x = xDip;
		posDip.y = yDip;
	}
	
	public boolean isFinished()
	{
		return this.isFinished;
	}
	
	public boolean isStarted()
	{
		return this.isStarted;
	}
	
	/**
	 * isFinished is not cleared here, so a finished non-looped sprite needs reset before start
	 * makes it play again.
	 */
	public void start()
	{
		isStarted = true;
		// Returning to -1 makes the next updateState take its timeMs as time zero, so playback
		// restarts at the first step.
		timeAnimationStartedMs = -1;
	}
	
	/**
	 * The start time is left alone here; start is what clears it.
	 */
	public void reset()
	{
		isFinished = false;
		isStarted = false;
	}
	
	public void updateState(long timeMs)
	{
		if (!isStarted) return;
		if (isFinished == true) return;
		
		// if first time, memorize the time the animation started
		if (timeAnimationStartedMs == -1)
			timeAnimationStartedMs = timeMs;
		
		long animationProgressTimeMs = timeMs - timeAnimationStartedMs;
		
		// Strict comparison: at exactly the cycle length no wrap happens and the step search below
		// falls through to the first step.
		if (animationProgressTimeMs > animationCycleLengthMs)
		{
			if (isLooped == true)
			{
				// Example: cycle 1000 ms, progress 2350 ms gives 350 ms, and the start time moves
				// to timeMs - 350 so later calls measure from the new cycle.
				animationProgressTimeMs %= animationCycleLengthMs;
				timeAnimationStartedMs = timeMs - animationProgressTimeMs;
			}
			else
			{
				isFinished = true;
				isStarted = false;
				return;
			}
		}
		
		
		// Picks the first step whose cumulative delay exceeds elapsed time; with delays {100, 250,
		// 400}, 120 ms selects step 1 and 0 ms selects step 0.
		for (int curFrameID = 0; curFrameID <  totalFramesCount; curFrameID++)
		{
			if (frameDelaySequence[curFrameID] > animationProgressTimeMs)
			{
				curFrameIndexToDraw = frameIndexSequence[curFrameID];
				return;
			}
		}
		
		// Reached when no delay exceeds elapsed time, such as elapsed time equal to the last
		// delay, and shows the first step's frame.
		curFrameIndexToDraw = frameIndexSequence[0];
		
	}

	public void draw(Canvas c)
	{
		// Nothing is drawn before start or after a non-looped sprite finishes; before the first
		// updateState, curFrameIndexToDraw is 0.
		if (!isStarted || isFinished) return;
		
		if (bitmapManager != null)
			bitmapManager.drawBitmapFrame(c, spriteFramesBitmapRef, curFrameIndexToDraw, posDip);
	}
	
	
}
