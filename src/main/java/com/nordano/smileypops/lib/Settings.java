package com.nordano.smileypops.lib;

import android.content.res.Resources;
import android.graphics.Typeface;

import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.smileypops.lib.logic.GameMode;

/**
 * Global settings and states
 */
public class Settings {
	
	// How many times user should launch app ("usage count")
	// to show "rate me/like me" dialog
	public static final int LAUNCHES_BEFORE_SHOW_RATE_ME = 5;
	/**
	 * Values for currentMusic.
	 */
	public static final int MUSIC_POLKKA=0;
	public static final int MUSIC_JAZZZ=1;
	public static final int MUSIC_RANDOM=2;
	public static final int MUSIC_NOMUSIC=3;
	
	/**
	 * Static and not final, so every reader sees the latest value set anywhere in the game.
	 */
	public static int ROWS = 8;
	
	public static int COLUMNS = 5;
	
	public static boolean ADS_ENABLED = true;
	
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static boolean vibrateOn = false;
	// Keeps number of times this app was used. 
	public static int currentLaunch = 1;
	
	public static boolean rateMeDialogHasBeenShown = false;
	
	public static boolean AFTER_SUBMISSION = false;
	
	public static Typeface MAIN_FONT;
	
	public static Resources gameResources;
	
	/**
	 * Each mode starts with half the progress bar filled. Integer division rounds down, so a
	 * maximum of 11 gives 5.
	 */
	public static int numberOfUnitsLeftSkilledMode = GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR/2;
	public static int numberOfUnitsLeftTimeAttackMode = GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR/2;
	
	public static int shakesSkilledMode = 3;
	public static int shakesTimeAttackMode = 3;
	
	/**
	 * Starts at 4, the value the time attack button sets in MainMenu. The classic button sets 3
	 * and free style sets 5.
	 */
	public static int currentGameMode = GameMode.TIME_BASED;
	public static int currentLevelSkilledMode = 1; // Current SKILLED level
	public static int currentLevelTimeAttackMode = 1; // Current TIME ATTACK level
	
	public static int currentLevel = 1; // Current level
	
	public static int SHAKES = 3;
	
	public static float SCORE_MULTIPLIER = 1.0f;
	
	public static int MAX_NUMBER_OF_STONES_SKILLED_MODE = 3; // how much stones can fall at time 3 default
	public static int MAX_NUMBER_OF_STONES_TIMEATTACK_MODE = 3; // how much stones can fall at time 3 default
	public static int MAX_NUMBER_OF_STONES_FREESTYLE_MODE = 4; // how much stones can fall at time 4 default
	
	public static int currentNumberOfStones = 0;
	
	public static int SMILEYS_NUMBER_TO_DELETE_WHEN_RESHUFFLE = 10; // how much empty smileys to "eat" from the smileyBoard
	
	public static int SHAKE_SENSITIVITY = 50; // sensitivity of device shaking
	
	public static boolean SHOW_TRAIL = true;
	
	public static int currentMusic = MUSIC_POLKKA;
}
