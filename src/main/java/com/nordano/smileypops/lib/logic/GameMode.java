package com.nordano.smileypops.lib.logic;

import com.nordano.smileypops.lib.Settings;

/**
 * Represents the game modes in the game and provides utility functions for using them
 */
public class GameMode {
	public static final int FREESTYLE = 5;
	public static final int SKILL_BASED = 3;
	public static final int TIME_BASED = 4;
	
	public static int GET_SHAKES(int gameMode){
		switch(gameMode){
		case(GameMode.SKILL_BASED):
			return Settings.shakesSkilledMode;
		case(GameMode.TIME_BASED):
			return Settings.shakesTimeAttackMode;
		// Any other mode, freestyle included, reads the skill mode's count.
		default:
			return Settings.shakesSkilledMode;
		}
	}
	
	public static void SET_SHAKES(int gameMode, int shakesLeft){
		// Only the skill and time modes store shakes. Other modes are ignored.
		switch(gameMode){
		case(GameMode.SKILL_BASED):
			Settings.shakesSkilledMode = shakesLeft;
			break;
		case(GameMode.TIME_BASED):
			Settings.shakesTimeAttackMode = shakesLeft;
			break;
		}
	}
	
	//Gets the number of stones a game should be initiated with according to its game mode
	public static int GET_MAX_STONES(int gameMode){
		switch(gameMode){
		case(GameMode.SKILL_BASED):
			return Settings.MAX_NUMBER_OF_STONES_SKILLED_MODE;
		case(GameMode.TIME_BASED):
			return Settings.MAX_NUMBER_OF_STONES_TIMEATTACK_MODE;
		case(GameMode.FREESTYLE):
			return Settings.MAX_NUMBER_OF_STONES_FREESTYLE_MODE;
		}
		
		// Unknown modes get the skill mode's stone count.
		return Settings.MAX_NUMBER_OF_STONES_SKILLED_MODE;
	}
}
