package com.nordano.smileypops.lib.logic;

import com.nordano.smileypops.lib.R;

import java.util.Random;

/**
 * The kinds of smileys. Kinds 0 to SMILEYS_COUNT-1 are smileys that match when three or more of
 * a kind stand in a line; STONE never matches. Each kind has a waiting and a popping frame strip
 * with frame indexes and cumulative frame end times in ms (AnimatedSprite's format).
 */
public class SmileyType {

	public static final int SMILEYS_COUNT = 5;
	public static final int STONE = SMILEYS_COUNT;

	private static final Random rand = new Random();

	private static final int[] waitingBitmapRefs = { R.drawable.smiley_0_hdpi, R.drawable.smiley_1_hdpi,
			R.drawable.smiley_2_hdpi, R.drawable.smiley_3_hdpi, R.drawable.smiley_4_hdpi, R.drawable.stone_hdpi };
	private static final int[] poppingBitmapRefs = { R.drawable.smiley_0_pop_hdpi, R.drawable.smiley_1_pop_hdpi,
			R.drawable.smiley_2_pop_hdpi, R.drawable.smiley_3_pop_hdpi, R.drawable.smiley_4_pop_hdpi,
			R.drawable.stone_pop_hdpi };

	// A smiley blinks now and then: frame 0 for 2 s, then frame 1 for 300 ms.
	private static final int[] waitingFrameIndexes = { 0, 1 };
	private static final int[] waitingFrameDelays = { 2000, 2300 };
	// A stone has a single frame.
	private static final int[] stoneFrameIndexes = { 0 };
	private static final int[] stoneFrameDelays = { 1000 };

	private static final int[] poppingFrameIndexes = { 0, 1, 2 };
	private static final int[] poppingFrameDelays = { 100, 200, 300 };

	/**
	 * A random smiley kind, never a stone.
	 */
	public static int getNewRandomType() {
		return rand.nextInt(SMILEYS_COUNT);
	}

	public static int getSmileyBitmapRef(int type) {
		return waitingBitmapRefs[type];
	}

	public static int[] getSmileyFrameIndexesRef(int type) {
		return type == STONE ? stoneFrameIndexes : waitingFrameIndexes;
	}

	public static int[] getSmileyFrameDelaysRef(int type) {
		return type == STONE ? stoneFrameDelays : waitingFrameDelays;
	}

	public static int getPoppingSmileyBitmapRef(int type) {
		return poppingBitmapRefs[type];
	}

	public static int[] getPoppingSmileyFrameIndexesRef(int type) {
		return poppingFrameIndexes;
	}

	public static int[] getPoppingSmileyFrameDelaysRef(int type) {
		return poppingFrameDelays;
	}
}
