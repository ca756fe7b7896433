package com.nordano.utils;

/**
 * Screen metrics and dip/pixel conversion. The activity sets the fields at start.
 */
public class StatUtils {

	// 160 means one pixel per dip
	public static float screenDensityX = 160;
	public static float screenDensityY = 160;

	public static int screenWidthPix;
	public static int screenHeightPix;
	public static int screenWidthDip;
	public static int screenHeightDip;

	public static int dipToPixel_X(float dip) {
		return (int) (dip * screenDensityX / 160);
	}

	public static int dipToPixel_Y(float dip) {
		return (int) (dip * screenDensityY / 160);
	}

	public static int pixelToDip_X(float pix) {
		return (int) (pix * 160 / screenDensityX);
	}

	public static int pixelToDip_Y(float pix) {
		return (int) (pix * 160 / screenDensityY);
	}
}
