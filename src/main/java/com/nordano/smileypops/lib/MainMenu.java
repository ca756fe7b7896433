/*
 * Draws a main menu of five image buttons over a background and turns touches into game actions.
 * tap() shows the touched button's pressed image, plays a click and records the touch point.
 * tapUp() restores all images and acts only if the release lands on the same button as the press.
 * The three mode buttons hide the menu, store a game mode in Settings and post a restart message
 * to the handler. Settings and help only post a message. init() must run before any touch, because
 * the hit rectangles are built there.
 */
package com.nordano.smileypops.lib;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.smileypops.lib.logic.GameMode;
import com.nordano.utils.SoundManager;
import com.nordano.utils.StatUtils;

public class MainMenu {

	/**
	 * Background image, drawn first at the canvas origin so the buttons paint over it.
	 */
	private int bgRef = R.drawable.menu_bg_hdpi;

	/**
	 * Cleared when a game mode button is released; nothing in this class sets it back to true
	 * after construction.
	 */
	public boolean visible = true;

	// / PLAY CLASSIC MODE

	private final int playClassicModeButtonRefUnpressed = R.drawable.menu_btn_classical_mode;
	private final int playClassicModeButtonRefPressed = R.drawable.menu_btn_classical_mode_pressed;
	/**
	 * Image that draw() shows for this button. tap() can switch it to the pressed image and
	 * tapUp() always switches it back. The other four buttons follow the same pattern.
	 */
	private int playClassicModeButtonRefCurrent = playClassicModeButtonRefUnpressed;

	private final Point playClassicModeButtonTopLeftDip = new Point(85, 69);

	/**
	 * Converted from dip to pixels once, when the object is built. These pixel positions feed only
	 * the hit rectangles made in init(); draw() is passed the dip points.
	 */
	private final Point playClassicModeButtonTopLeftPix = new Point(
			StatUtils.dipToPixel_X(playClassicModeButtonTopLeftDip.x),
			StatUtils.dipToPixel_Y(playClassicModeButtonTopLeftDip.y));

	/**
	 * Null until init() runs, as are the other four button rectangles.
	 */
	private Rect playClassicModeButtonRectInPix;

	// // PLAY TIME ATTACK MODE

	private final int playTimeAttackButtonRefUnpressed = R.drawable.menu_btn_time_attack;
	private final int playTimeAttackButtonRefPressed = R.drawable.menu_btn_time_attack_pressed;
	private int playTimeAttackButtonRefCurrent = playTimeAttackButtonRefUnpressed;

	private final Point playTimeAttackButtonTopLeftDip = new Point(85, 145);

	private final Point playTimeAttackButtonTopLeftPix = new Point(
			StatUtils.dipToPixel_X(playTimeAttackButtonTopLeftDip.x),
			StatUtils.dipToPixel_Y(playTimeAttackButtonTopLeftDip.y));

	private Rect playTimeAttackButtonRectInPix;

	// // PLAY FREESTYLE MODE

	private final int playFreeStyleButtonRefUnpressed = R.drawable.menu_btn_free_style;
	private final int playFreeStyleButtonRefPressed = R.drawable.menu_btn_free_style_pressed;
	private int playFreeStyleButtonRefCurrent = playFreeStyleButtonRefUnpressed;

	private final Point playFreeStyleButtonTopLeftDip = new Point(85, 222);

	private final Point playFreeStyleButtonTopLeftPix = new Point(
			StatUtils.dipToPixel_X(playFreeStyleButtonTopLeftDip.x),
			StatUtils.dipToPixel_Y(playFreeStyleButtonTopLeftDip.y));

	private Rect playFreeStyleButtonRectInPix;

	// / SETTINGS

	private final int settingsButtonRefUnpressed = R.drawable.menu_btn_settings;
	private final int settingsButtonRefPressed = R.drawable.menu_btn_settings_pressed;
	private int settingsButtonRefCurrent = settingsButtonRefUnpressed;

	private final Point settingsButtonTopLeftDip = new Point(85, 299);

	private final Point settingsButtonTopLeftPix = new Point(
			StatUtils.dipToPixel_X(settingsButtonTopLeftDip.x),
			StatUtils.dipToPixel_Y(settingsButtonTopLeftDip.y));

	private Rect settingsButtonRectInPix;

	// // HELP

	private final int helpButtonRefUnpressed = R.drawable.menu_btn_help;
	private final int helpButtonRefPressed = R.drawable.menu_btn_help_pressed;
	private int helpButtonRefCurrent = helpButtonRefUnpressed;

	private final Point helpButtonTopLeftDip = new Point(85, 372);

	private final Point helpButtonTopLeftPix = new Point(
			StatUtils.dipToPixel_X(helpButtonTopLeftDip.x),
			StatUtils.dipToPixel_Y(helpButtonTopLeftDip.y));

	private Rect helpButtonRectInPix;

	private BitmapManager bitmapManager;
	private SoundManager soundManager;
	private BubbleFactory bubbleFactory;
	private Handler playgameHandler;

	/**
	 * Pixel point of the latest touch-down. tapUp() compares against it so a release counts only
	 * on the button where the press began.
	 */
	private Point lastTouchDown;

	public MainMenu() {
		super();
		lastTouchDown = new Point();
		visible = true;
	}

	public void init() {
		bitmapManager = BitmapManager.getInstance();
		soundManager = SoundManager.getInstance();

		// extra touch area to the left and right of each button
		int augment = StatUtils.dipToPixel_X(50.0f);
		// The width adds augment once and each rectangle also starts augment to the left, so touch
		// areas reach augment past the image on both sides. For example, with augment 75 px, a 300
		// px image at x 128 gives left 53 and right 503. Height gets no padding, and every button
		// uses the classic button's image size.
		int mainMenuButtonWidthPix = bitmapManager
				.getBitmapWidth(playClassicModeButtonRefCurrent) + augment;
		int mainMenuButtonHeightPix = bitmapManager
				.getBitmapHeight(playClassicModeButtonRefCurrent);

		playClassicModeButtonRectInPix = new Rect(
				playClassicModeButtonTopLeftPix.x - augment,
				playClassicModeButtonTopLeftPix.y, playClassicModeButtonTopLeftPix.x
						+ mainMenuButtonWidthPix, playClassicModeButtonTopLeftPix.y
						+ mainMenuButtonHeightPix);

		playTimeAttackButtonRectInPix = new Rect(
				playTimeAttackButtonTopLeftPix.x - augment, playTimeAttackButtonTopLeftPix.y,
				playTimeAttackButtonTopLeftPix.x + mainMenuButtonWidthPix,
				playTimeAttackButtonTopLeftPix.y + mainMenuButtonHeightPix);

		playFreeStyleButtonRectInPix = new Rect(playFreeStyleButtonTopLeftPix.x
				- augment, playFreeStyleButtonTopLeftPix.y, playFreeStyleButtonTopLeftPix.x
				+ mainMenuButtonWidthPix, playFreeStyleButtonTopLeftPix.y
				+ mainMenuButtonHeightPix);

		settingsButtonRectInPix = new Rect(settingsButtonTopLeftPix.x - augment,
				settingsButtonTopLeftPix.y, settingsButtonTopLeftPix.x
						+ mainMenuButtonWidthPix, settingsButtonTopLeftPix.y
						+ mainMenuButtonHeightPix);

		helpButtonRectInPix = new Rect(helpButtonTopLeftPix.x - augment,
				helpButtonTopLeftPix.y, helpButtonTopLeftPix.x + mainMenuButtonWidthPix,
				helpButtonTopLeftPix.y + mainMenuButtonHeightPix);
	}

	/**
	 * Does nothing until init() has set bitmapManager. Each call paints the current image of every
	 * button, so a pressed image appears on the frame after tap(). Exceptions thrown while drawing
	 * are caught and dropped.
	 */
	public void draw(Canvas c) {
		try {
			if (bitmapManager != null && c != null) {
				bitmapManager.drawBitmap(c, bgRef, 0, 0);

				bitmapManager.drawBitmap(c, playClassicModeButtonRefCurrent,
						playClassicModeButtonTopLeftDip.x, playClassicModeButtonTopLeftDip.y);
				bitmapManager.drawBitmap(c, playTimeAttackButtonRefCurrent, playTimeAttackButtonTopLeftDip.x,
						playTimeAttackButtonTopLeftDip.y);
				bitmapManager.drawBitmap(c, playFreeStyleButtonRefCurrent, playFreeStyleButtonTopLeftDip.x,
						playFreeStyleButtonTopLeftDip.y);
				bitmapManager.drawBitmap(c, settingsButtonRefCurrent, settingsButtonTopLeftDip.x,
						settingsButtonTopLeftDip.y);
				bitmapManager.drawBitmap(c, helpButtonRefCurrent, helpButtonTopLeftDip.x,
						helpButtonTopLeftDip.y);
			}
		} catch (Exception ex) {
		}
	}

	public void tap(float x, float y) {
		Point p = new Point((int) x, (int) y);
		lastTouchDown.set(p.x, p.y);

		// Clearing all five first leaves at most one button pressed, even if an earlier press
		// never got a tapUp().
		playClassicModeButtonRefCurrent = playClassicModeButtonRefUnpressed;
		playTimeAttackButtonRefCurrent = playTimeAttackButtonRefUnpressed;
		playFreeStyleButtonRefCurrent = playFreeStyleButtonRefUnpressed;
		settingsButtonRefCurrent = settingsButtonRefUnpressed;
		helpButtonRefCurrent = helpButtonRefUnpressed;

		// Checked top to bottom, so if rectangles overlap the first match wins. A touch outside
		// all of them only records the point and plays no sound.
		if (playClassicModeButtonRectInPix.contains(p.x, p.y)) {
			playClassicModeButtonRefCurrent = playClassicModeButtonRefPressed;
			playHitButtonSound();
		} else if (playTimeAttackButtonRectInPix.contains(p.x, p.y)) {
			playTimeAttackButtonRefCurrent = playTimeAttackButtonRefPressed;
			playHitButtonSound();
		} else if (playFreeStyleButtonRectInPix.contains(p.x, p.y)) {
			playFreeStyleButtonRefCurrent = playFreeStyleButtonRefPressed;
			playHitButtonSound();
		} else if (settingsButtonRectInPix.contains(p.x, p.y)) {
			settingsButtonRefCurrent = settingsButtonRefPressed;
			playHitButtonSound();
		} else if (helpButtonRectInPix.contains(p.x, p.y)) {
			helpButtonRefCurrent = helpButtonRefPressed;
			playHitButtonSound();
		}
	}

	public void tapUp(float x, float y) {
		Point p = new Point((int) x, (int) y);

		// Every release restores the unpressed images, whether or not it triggers an action.
		playClassicModeButtonRefCurrent = playClassicModeButtonRefUnpressed;
		playTimeAttackButtonRefCurrent = playTimeAttackButtonRefUnpressed;
		playFreeStyleButtonRefCurrent = playFreeStyleButtonRefUnpressed;
		settingsButtonRefCurrent = settingsButtonRefUnpressed;
		helpButtonRefCurrent = helpButtonRefUnpressed;

		// Both the release and lastTouchDown must lie in the same rectangle. Sliding off a button
		// cancels it, and sliding from one button onto another triggers neither.
		if (playClassicModeButtonRectInPix.contains(p.x, p.y)
				&& playClassicModeButtonRectInPix.contains(lastTouchDown.x,
						lastTouchDown.y)) {
			visible = false;
			// bubbleFactory is used directly, so setBubbleFactory() must have been called before
			// any game mode button can be released.
			bubbleFactory.hideMenuMode();
			// Without a handler the menu still hides, but Settings.currentGameMode keeps its old
			// value and no restart is requested.
			if (playgameHandler != null) {
				try {
					// The mode is stored before MESSAGE_RESTART is queued, so whatever handles that
					// message finds the new value already in place.
					Settings.currentGameMode = GameMode.SKILL_BASED;
					playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART);
				} catch (Exception ex) {
				}
			}
		} else if (playTimeAttackButtonRectInPix.contains(p.x, p.y)
				&& playTimeAttackButtonRectInPix.contains(lastTouchDown.x,
						lastTouchDown.y)) {
			// Same sequence as the classic button, storing the time-based mode.
			visible = false;
			bubbleFactory.hideMenuMode();
			if (playgameHandler != null) {
				try {
					Settings.currentGameMode = GameMode.TIME_BASED;
					playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART);
				} catch (Exception ex) {
				}
			}
		} else if (playFreeStyleButtonRectInPix.contains(p.x, p.y)
				&& playFreeStyleButtonRectInPix.contains(lastTouchDown.x,
						lastTouchDown.y)) {
			// Same sequence again, storing the freestyle mode.
			visible = false;
			bubbleFactory.hideMenuMode();
			if (playgameHandler != null) {
				try {
					Settings.currentGameMode = GameMode.FREESTYLE;
					playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART);
				} catch (Exception ex) {
				}
			}
		} else if (settingsButtonRectInPix.contains(p.x, p.y)
				&& settingsButtonRectInPix.contains(lastTouchDown.x, lastTouchDown.y)) {
			// Settings and help leave the menu visible and only send their messages.
			if (playgameHandler != null) {
				try {
					// The message is only queued; the handler's thread acts on it later, while
					// this menu stays visible.
					playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_SHOWSETTINGS);
				} catch (Exception ex) {
				}
			}
		} else if (helpButtonRectInPix.contains(p.x, p.y)
				&& helpButtonRectInPix.contains(lastTouchDown.x, lastTouchDown.y)) {
			if (playgameHandler != null) {
				try {
					playgameHandler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_SHOWHELP);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Needed before any game mode button release, since tapUp() calls hideMenuMode() on it.
	 */
	public void setBubbleFactory(BubbleFactory bubbleFactory) {
		this.bubbleFactory = bubbleFactory;
	}

	/**
	 * If never set, tapUp() posts no messages, so the settings and help buttons do nothing and
	 * mode buttons only hide the menu.
	 */
	public void setPlaygameHandler(Handler playgameHandler) {
		this.playgameHandler = playgameHandler;
	}

	/**
	 * soundManager is assigned only in init(), so taps before that are silent.
	 */
	private void playHitButtonSound() {
		if (soundManager != null) {
			soundManager.playShortSound(R.raw.hit_button);
		}
	}

}
