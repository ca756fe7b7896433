/*
 * Draws the two-layer game background: the first layer at the origin, then the second layer at a
 * fixed offset with an icon for the current game mode on top. The constructor fixes the drawable
 * refs and positions, init fetches the BitmapManager, and updateState picks the icon from
 * Settings.currentGameMode. Both draw methods skip drawing until init has run or when given a null
 * canvas.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.GameMode;

public class Background
{
	private BitmapManager bitmapManager;

	private final int firstLayerBitmapRef;
	private final int secondLayerBitmapRef;
	// Position of the second layer of the background.
	// The first layer is always in (0,0).
	private final Point secondLayerPosDip;
	// Position of game mode icon on top of the second layer.
	private final Point gameModeIconPosDip;

	private final int gameModeIconFreestyleRef;
	private final int gameModeIconTimeAttackRef;
	private final int gameModeIconSkilledRef;
	/**
	 * Set by updateState; it stays 0 until that runs, and drawSecondLayer passes it to drawBitmap
	 * as is.
	 */
	private int curGameModeIconRef;

	public Background()
	{
		firstLayerBitmapRef = R.drawable.bg1_hdpi;
		secondLayerBitmapRef = R.drawable.bg2_hdpi;
		secondLayerPosDip = new Point(20, 24);

		gameModeIconFreestyleRef = R.drawable.ic_freestyle_hdpi;
		gameModeIconTimeAttackRef = R.drawable.ic_timeattack_hdpi;
		gameModeIconSkilledRef = R.drawable.ic_skilled_hdpi;
		curGameModeIconRef = 0;
		gameModeIconPosDip = new Point(150, 1);
	}

	public void init()
	{
		bitmapManager = BitmapManager.getInstance();
	}

	public void updateState()
	{
		// Any other mode sets the icon ref to 0.
		switch (Settings.currentGameMode)
		{
		case GameMode.SKILL_BASED:
			curGameModeIconRef = gameModeIconSkilledRef;
			break;
		case GameMode.TIME_BASED:
			curGameModeIconRef = gameModeIconTimeAttackRef;
			break;
		case GameMode.FREESTYLE:
			curGameModeIconRef = gameModeIconFreestyleRef;
			break;
		default:
			curGameModeIconRef = 0;
		}
	}

	public void drawFirstLayer(Canvas canvas)
	{
		if (bitmapManager != null && canvas != null)
		{
			bitmapManager.drawBitmap(canvas, firstLayerBitmapRef, 0, 0);
		}
	}

	public void drawSecondLayer(Canvas canvas)
	{
		if (bitmapManager != null && canvas != null)
		{
			bitmapManager.drawBitmap(canvas, secondLayerBitmapRef, secondLayerPosDip.x, secondLayerPosDip.y);
			// Drawn after the second layer so the icon lands on top of it.
			bitmapManager.drawBitmap(canvas, curGameModeIconRef, gameModeIconPosDip.x, gameModeIconPosDip.y);
		}
	}

}
