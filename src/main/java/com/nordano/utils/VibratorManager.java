/*
 * Keeps the system vibrator that init fetches and buzzes it for 40 ms when the settings allow.
 */
package com.nordano.utils;

import android.content.Context;
import android.os.Vibrator;

import com.nordano.smileypops.lib.Settings;

/**
 * Short vibrations, when switched on in the settings.
 */
public class VibratorManager {

	private static final long VIBRATE_MS = 40;

	private static Vibrator vibrator;

	public static void init(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static void vibrate() {
		// Calls made before init find vibrator null and do nothing.
		if (Settings.vibrateOn && vibrator != null)
			vibrator.vibrate(VIBRATE_MS);
	}
}
