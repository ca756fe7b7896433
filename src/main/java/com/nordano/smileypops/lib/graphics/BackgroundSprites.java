/*
 * Runs five looping decorative animations, two worms, two leaves and a butterfly, placed over the
 * background. The constructor initialises and starts each sprite, so each one begins timing on the
 * first updateState. updateState forwards one timestamp to all five so they share a clock, and
 * draw renders them in a fixed order, later ones painting over earlier ones.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;

public class BackgroundSprites
{
	private BitmapManager bitmapManager;

	private final int wormTopBitmapRef = R.drawable.worm_top_hdpi;
	private AnimatedSprite wormTopSprite = new AnimatedSprite();
	private final Point wormTopPosDip = new Point(284, 17);
	private final static int[] wormTopFrameIndexes = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	private final static int wormTopStilltimeMs = 15000;
	/**
	 * Each delay list adds a still time to every entry, so frame 0 is held that long before the
	 * motion frames play; the top worm's cycle is 15000 + 1225 = 16225 ms, with frame 1 shown from
	 * 15000 to 15125 ms.
	 */
	private final static int[] wormTopFrameDelays = { wormTopStilltimeMs + 0, wormTopStilltimeMs + 125,
			wormTopStilltimeMs + 250, wormTopStilltimeMs + 450, wormTopStilltimeMs + 575, wormTopStilltimeMs + 775,
			wormTopStilltimeMs + 900, wormTopStilltimeMs + 1100, wormTopStilltimeMs + 1225 };

	private final int wormBottomBitmapRef = R.drawable.worm_bottom_hdpi;
	private AnimatedSprite wormBottomSprite = new AnimatedSprite();
	private final Point wormBottomPosDip = new Point(65, 407);
	private final static int[] wormBottomFrameIndexes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	private final static int wormBottomStilltimeMs = 10000;
	/**
	 * Bottom worm cycle: 10000 + 1550 = 11550 ms, with frame 0 held for the first 10000 ms of each
	 * cycle.
	 */
	private final static int[] wormBottomFrameDelays = { wormBottomStilltimeMs + 0, wormBottomStilltimeMs + 125,
			wormBottomStilltimeMs + 250, wormBottomStilltimeMs + 450, wormBottomStilltimeMs + 575,
			wormBottomStilltimeMs + 775, wormBottomStilltimeMs + 900, wormBottomStilltimeMs + 1100,
			wormBottomStilltimeMs + 1225, wormBottomStilltimeMs + 1425, wormBottomStilltimeMs + 1550 };

	private final int leafTopBitmapRef = R.drawable.leaf_top_hdpi;
	private AnimatedSprite leafTopSprite = new AnimatedSprite();
	private final Point leafTopPosDip = new Point(283, 120);
	private final static int[] leafTopFrameIndexes = { 0, 1, 2, 3, 4, 5 };
	private final static int leafTopStilltimeMs = 3000;
	/**
	 * Top leaf cycle: 3000 + 445 = 3445 ms.
	 */
	private final static int[] leafTopFrameDelays = { leafTopStilltimeMs + 0, leafTopStilltimeMs + 65,
			leafTopStilltimeMs + 135, leafTopStilltimeMs + 225, leafTopStilltimeMs + 330, leafTopStilltimeMs + 445 };

	private final int leafBottomBitmapRef = R.drawable.leaf_bottom_hdpi;
	private AnimatedSprite leafBottomSprite = new AnimatedSprite();
	private final Point leafBottomPosDip = new Point(224, 443);
	private final static int[] leafBottomFrameIndexes = { 0, 1, 2, 3 };
	private final static int leafBottomStilltimeMs = 2000;
	/**
	 * Bottom leaf cycle: 2000 + 270 = 2270 ms, about 90 ms per moving frame.
	 */
	private final static int[] leafBottomFrameDelays = { leafBottomStilltimeMs + 0, leafBottomStilltimeMs + 90,
			leafBottomStilltimeMs + 180, leafBottomStilltimeMs + 270 };

	private final int butterflyBitmapRef = R.drawable.butterfly_hdpi;
	private AnimatedSprite butterflySprite = new AnimatedSprite();
	private final Point butterflyPosDip = new Point(14, 149);
	/**
	 * Frame indexes repeat, so the bitmap needs only frames 0 to 2 and the step order sets the
	 * flapping pattern.
	 */
	private final static int[] butterflyFrameIndexes = { 0, 1, 0, 1, 0, 1, 2, 1 };
	private final static int butterflyStilltimeMs = 3000;
	/**
	 * Traced: frame 0 for 3000 ms, frame 1 for 250, frame 0 for 750, frame 1 for 250, frame 0 for
	 * 750, then frames 1, 2 and 1 for 65 ms each, giving a 5195 ms cycle.
	 */
	private final static int[] butterflyFrameDelays = { butterflyStilltimeMs + 0, butterflyStilltimeMs + 250,
			butterflyStilltimeMs + 1000, butterflyStilltimeMs + 1250, butterflyStilltimeMs + 2000,
			butterflyStilltimeMs + 2065, butterflyStilltimeMs + 2130, butterflyStilltimeMs + 2195 };

	public BackgroundSprites()
	{
		// Each sprite's init calls BitmapManager.getInstance for itself; this reference only gates
		// draw.
		bitmapManager = BitmapManager.getInstance();

		wormTopSprite.init(wormTopBitmapRef, wormTopFrameIndexes, wormTopFrameDelays, true, wormTopPosDip.x,
				wormTopPosDip.y);
		// Starting right after init leaves time zero to the first updateState, and since all five
		// get the same timestamp they start on the same clock.
		wormTopSprite.start();

		wormBottomSprite.init(wormBottomBitmapRef, wormBottomFrameIndexes, wormBottomFrameDelays, true,
				wormBottomPosDip.x, wormBottomPosDip.y);
		wormBottomSprite.start();

		leafTopSprite.init(leafTopBitmapRef, leafTopFrameIndexes, leafTopFrameDelays, true, leafTopPosDip.x,
				leafTopPosDip.y);
		leafTopSprite.start();

		leafBottomSprite.init(leafBottomBitmapRef, leafBottomFrameIndexes, leafBottomFrameDelays, true,
				leafBottomPosDip.x, leafBottomPosDip.y);
		leafBottomSprite.start();

		butterflySprite.init(butterflyBitmapRef, butterflyFrameIndexes, butterflyFrameDelays, true, butterflyPosDip.x,
				butterflyPosDip.y);
		butterflySprite.start();

	}

	public void updateState(long timeMs)
	{
		wormTopSprite.updateState(timeMs);
		wormBottomSprite.updateState(timeMs);
		leafTopSprite.updateState(timeMs);
		leafBottomSprite.updateState(timeMs);
		butterflySprite.updateState(timeMs);
	}

	/**
	 * With a null manager nothing is drawn; each sprite also checks its own manager.
	 */
	public void draw(Canvas c)
	{
		if (bitmapManager != null)
		{
			wormTopSprite.draw(c);
			wormBottomSprite.draw(c);
			leafTopSprite.draw(c);
			leafBottomSprite.draw(c);
			butterflySprite.draw(c);
		}
	}
}
