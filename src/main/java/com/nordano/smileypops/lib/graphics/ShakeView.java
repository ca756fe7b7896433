/*
 * Tracks how many shakes remain in the current game mode and draws one shake icon per remaining
 * shake, stacked down the screen at x = 2 dip. A new game starts at Settings.SHAKES and stores it
 * through GameMode.SET_SHAKES, while a continued game reads the mode's saved count. addShakes
 * changes only the local count until saveShakesToSettings writes it back.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.GameMode;

public class  ShakeView {
	private  BitmapManager bitmapManager = null;
	
	private int shakesLeft = 0;
	
	private final int shakeRef = R.drawable.shake_hdpi;
	
	private final Point shakePosDip = new Point(2, 23);
	private final int SHAKE_IMG_HEIGHT_DIP = 33;
	
	public ShakeView(boolean isNewGameStart){
		
		bitmapManager = BitmapManager.getInstance();
		//If new game is started, not continued - reset the shakes left counter
		if(isNewGameStart){
			shakesLeft = Settings.SHAKES;
			GameMode.SET_SHAKES(Settings.currentGameMode, shakesLeft);
		}else{
			switch(Settings.currentGameMode){
			case GameMode.SKILL_BASED:
				shakesLeft = Settings.shakesSkilledMode;
				break;
			case GameMode.TIME_BASED:
				shakesLeft = Settings.shakesTimeAttackMode;
				break;
			// Freestyle and any other mode keep zero, so nothing is drawn.
			default:
				break;
			}
		}
	}

	public void addShakes(int toAdd){
		// Capped at Settings.SHAKES: with a cap of 3, having 2 and adding 2 gives 3.
		shakesLeft = Math.min(Settings.SHAKES, shakesLeft + toAdd);
	}
	
	public void saveShakesToSettings(){
		GameMode.SET_SHAKES(Settings.currentGameMode, shakesLeft);
	}
	
	public void draw(Canvas c){
		if(shakesLeft > 0){
			if(bitmapManager != null){
				int posDipY = 0;
				for(int i = 0; i < shakesLeft; i++){
					// Icons sit 33 dip apart from y = 23, so three shakes land at 23, 56 and 89
					// dip.
					posDipY = this.shakePosDip.y + i*this.SHAKE_IMG_HEIGHT_DIP;
					
					bitmapManager.drawBitmap(c, this.shakeRef, this.shakePosDip.x, posDipY);
				}
			}
		}
	}
	
	public boolean isShakesLeft(){
		return (shakesLeft > 0);
	}
	
	public int getShakesLeft(){
		return this.shakesLeft;
	}
}
