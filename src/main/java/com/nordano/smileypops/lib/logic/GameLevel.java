/*
 * Holds the current level and derives its tuning values: the seconds and rotation ratios, the
 * score multiplier and the point-to-unit ratio. It writes the level and the multiplier into
 * Settings. Outside freestyle mode it draws the level label and number, and after incrementLevel
 * it slides a level-up banner across the screen for two seconds. The expected order is the
 * constructor, then init (which fetches the bitmap and sound managers and sets up the level), then
 * per-frame updateState and draw; cleanUp drops the digit drawer, so it comes last.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.NumberDrawer;
import com.nordano.utils.SoundManager;

/**
 * Game level class draws the current level and handles speed incrementation for the game.
 *
 */
public class GameLevel {
	
	private int level_number;
	
	/**
	 * Replaced by the formula in initCurrentLevelInfo as soon as a level is set.
	 */
	private float point_to_unit_ratio = 20;
	
	private final float max_point_to_unit_ratio = 40;
	
	private int second_to_units_ratio;
	private int rotation_to_units_ratio;
	
	private float score_multiplier;
	
	private final float DIFFICULTY = 1.7f;
	
	/* Drawing members */
	private BitmapManager bitmapManager;
	private SoundManager soundManager;
	
	private final int textLevelBitmapRef = R.drawable.text_level_hdpi;
	private final Point textLevelBitmapPos = new Point(1, 360);
	private final int digitsBitmapRef = R.drawable.score_digits_hdpi;
	private final int digitsBitmapDigitWidthDip = 12;
	private final Point digitsBitmapPos = new Point(15, 380);
	
	private NumberDrawer digitsDrawer;
	
	private final int MAX_LEVEL = 10;
	private final int START_SECONDS_TO_UNITS_RATIO = 20;
	private final int END_SECONDS_TO_UNITS_RATIO = 300;
	private final int START_ROTATION_TO_UNITS_RATIO = 100;
	private final int END_ROTATION_TO_UNITS_RATIO = 375;
	
	
	private final static int levelupRef = R.raw.levelup;
	
	/* Animating members*/
	private final int levelUpTextBitmapRef = R.drawable.text_level_up_hdpi;
	private final Point levelUpTextStartPosDip = new Point(320,100);
	private final Point levelUpTextEndPosDip = new Point(-300,300);
	
	private Point curLevelUpTextPosDip = new Point(0,0);
	private boolean isLevelUpAnimationRunning = false;
	private long levelUpAnimationStartTime = 0;
	private final int LEVEL_UP_ANIMATION_LENGTH_MS = 2000;
	
	public GameLevel(){
		digitsDrawer = new NumberDrawer(digitsBitmapRef, digitsBitmapDigitWidthDip);
	}
	
	/**
	 * Initializes the game level
	 * @param levelNum
	 */
	public void init(int levelNum){
		this.bitmapManager = BitmapManager.getInstance();
		this.soundManager = SoundManager.getInstance();
		
		initLevel(levelNum);
	}
	
	public void initCurrentLevelInfo()
	{
		Settings.currentLevel = level_number;
		// Freestyle has no per-mode level field, so only Settings.currentLevel changes for it.
		switch(Settings.currentGameMode){
		case GameMode.SKILL_BASED:
			Settings.currentLevelSkilledMode = Settings.currentLevel;
			break;
		case GameMode.TIME_BASED:
			Settings.currentLevelTimeAttackMode = Settings.currentLevel;
			break;
		}
		
		if(level_number <= MAX_LEVEL){
			// Level 1 gives 20 and 99 and level 10 gives 299 and 369; levels above 10 use the
			// fixed 300 and 375.
			this.second_to_units_ratio = (level_number*31) - 11;
			this.rotation_to_units_ratio = (level_number*30) + 69;
		}else{
			this.second_to_units_ratio = END_SECONDS_TO_UNITS_RATIO;
			this.rotation_to_units_ratio = END_ROTATION_TO_UNITS_RATIO;
		}
		// Level 1 gives 1, level 2 gives 1.5 and level 10 gives 5.5.
		this.score_multiplier = (level_number+1)/2f;
		Settings.SCORE_MULTIPLIER = score_multiplier;
		
		// 40 / multiplier^1.7: level 1 gives 40, and level 3 (multiplier 2) gives 40 / 3.25, about
		// 12.3.
		this.point_to_unit_ratio = (float) (this.max_point_to_unit_ratio/Math.pow(score_multiplier, this.DIFFICULTY)); 
		
		//Update the level indicator
		this.digitsDrawer.init(level_number, this.digitsBitmapPos.x, this.digitsBitmapPos.y, false);
		
	}
	
	/**
	 * Nulls the drawer, so draw or a level change afterwards would use a null drawer.
	 */
	public void cleanUp(){
		this.digitsDrawer.cleanUp();
		this.digitsDrawer = null;
	}
	
	public void updateState(long time){
		if(this.isLevelUpAnimationRunning){
			// A start time of -1 comes from incrementLevel and means the animation is pending; the
			// first frame time seen becomes its start.
			if(this.levelUpAnimationStartTime < 0)
				this.levelUpAnimationStartTime = time;
			float t = time - this.levelUpAnimationStartTime;
			// After 2000 ms the banner stops and is no longer drawn.
			if(t > LEVEL_UP_ANIMATION_LENGTH_MS)
				this.isLevelUpAnimationRunning = false;
			else{
				// Linear slide from (320, 100) to (-300, 300) dip; at 1000 ms the banner is at
				// (10, 200).
				curLevelUpTextPosDip.x = (int) (this.levelUpTextStartPosDip.x + (this.levelUpTextEndPosDip.x - this.levelUpTextStartPosDip.x)*t/LEVEL_UP_ANIMATION_LENGTH_MS);
				curLevelUpTextPosDip.y = (int) (this.levelUpTextStartPosDip.y + (this.levelUpTextEndPosDip.y - this.levelUpTextStartPosDip.y)*t/LEVEL_UP_ANIMATION_LENGTH_MS);
			}
		}
	}
	
	public void draw(Canvas c, Paint p){
		// Don't draw level in freestyle mode
		if(Settings.currentGameMode != GameMode.FREESTYLE){
		// Nothing is drawn until init has fetched the bitmap manager.
		if(bitmapManager != null){
			this.bitmapManager.drawBitmap(c,
					this.textLevelBitmapRef,
					this.textLevelBitmapPos.x,
					this.textLevelBitmapPos.y);
			//Draw the current level number
			this.digitsDrawer.draw(c);
			
			if(isLevelUpAnimationRunning)
				this.bitmapManager.drawBitmap(c,
						this.levelUpTextBitmapRef,
						this.curLevelUpTextPosDip.x,
						this.curLevelUpTextPosDip.y);
		}
	}
	}
	
	/**
	 * Sets the current level. Used when initializing the level after
	 * a level switch
	 * 
	 * @param levelNumber
	 */
	public void initLevel(int levelNumber){
		level_number = levelNumber;
		initCurrentLevelInfo();
	}
	
	/**
	 * Advances to the next level, plays the level up sound and starts
	 * the level up animation
	 */
	public void incrementLevel(){
		level_number++;
		initCurrentLevelInfo();
		
		this.playLevelUp();
		this.isLevelUpAnimationRunning = true;
		// -1 tells updateState to take its next frame time as the animation start.
		this.levelUpAnimationStartTime = -1;
	}
	
	public float getScoreMultiplier() {
		return score_multiplier;
	}

	public float getPoint_to_unit_ratio() {
		return point_to_unit_ratio;
	}

	public int getRotation_to_units_ratio() {
		return rotation_to_units_ratio;
	}

	public float getScore_multiplier() {
		return score_multiplier;
	}

	public int getSecond_to_units_ratio() {
		return second_to_units_ratio;
	}
	
	/**
	 * Plays the level up sound
	 */
	private void playLevelUp(){
		// No sound plays if init was never called or returned no manager.
		if(this.soundManager != null)
			this.soundManager.playShortSound(levelupRef);
	}

}
