/*
 * Drives the real activity through GameHost under Robolectric, with the surface view shadowed so a
 * drawn frame can be read back from a bitmap by pixel(). Each test launches its own host, and
 * stop() in @After ends the one left in the field, so a test that relaunches stops the earlier
 * host itself first. Results are checked through shadowed dialogs, started intents, the activity's
 * shared preferences, the static Settings fields and the in-memory Scoreloop score list. Three
 * tests stop and relaunch to check what a second launch finds.
 */
package com.nordano.smileypops.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.utils.ShakeListener;
import com.nordano.utils.SoundManager;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ProfileScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The game's screens, dialogs and services, used as a player would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    private GameHost host;

    @After
    public void stop() throws InterruptedException {
        // Hosts stopped earlier inside a test are not stopped again here, only the one the field
        // holds now.
        host.stop();
    }

    private SharedPreferences prefs() {
        // The preferences file the activity saves into, so tests can read the board, scores and
        // launch count it wrote.
        return GameHost.context().getSharedPreferences(SmileyPopsActivity.TAG, Context.MODE_PRIVATE);
    }

    private int pixel(int x, int y) {
        // Colours are only compared with each other, never with fixed values, so a check tells
        // only whether that spot changed.
        BitmapSurfaceViewShadow surface = Shadow.extract(host.view);
        return surface.bitmapHolder().bitmap.getPixel(x, y);
    }

    private static Dialog dialog() {
        // The most recent dialog, which may already be dismissed; it is null when none has been
        // made since ShadowDialog.reset(), which the relaunch test relies on.
        return ShadowDialog.getLatestDialog();
    }

    private Intent nextActivity() {
        // Each call takes the intent off the shadow's queue, so a second call returns the next
        // started activity, not the same one.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void theMenuShowsAndTheHelpOpensOnTheFirstLaunch() throws InterruptedException {
        host = GameHost.launch();
        assertTrue(host.view.isMenuShown());
        // the Classic button stands on the menu's background
        assertNotEquals(pixel(10, 100), pixel(160, 100));
        // On a fresh launch with empty preferences, the help dialog opens over the menu.
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.btn_help_ok).isShown());
    }

    @Test
    public void theMainMenuHighlightsAPressAndOpensModesAndDialogs() throws InterruptedException {
        host = GameHost.launch();
        int unpressed = pixel(160, 100);
        // A press alone, given 60 ms of the game thread, repaints the button in its pressed look
        // before any release.
        host.touch(MotionEvent.ACTION_DOWN, 100, 79);
        host.run(60);
        assertNotEquals(unpressed, pixel(160, 100));
        // Sampled while the menu still covers the board, to compare once the board is drawn.
        int menu = pixel(42, 44);
        // Releasing on the same point as the press starts mode 3.
        host.touch(MotionEvent.ACTION_UP, 100, 79);
        host.run(200);
        assertFalse(host.view.isMenuShown());
        assertEquals(3, Settings.currentGameMode);
        // a smiley stands in the board's first cell
        assertNotEquals(menu, pixel(42, 44));

        host.view.showMenu();
        // With the menu shown again, y 309 hits the button that opens the settings dialog and y
        // 382 the one that opens help.
        host.tap(100, 309);
        assertTrue(dialog().findViewById(R.id.SoundCheckBox).isShown());
        dialog().cancel();
        // Gives the game thread time to settle after the dialog closes, before the next tap.
        host.run(200);
        host.tap(100, 382);
        assertTrue(dialog().findViewById(R.id.btn_help_ok).isShown());
    }

    @Test
    public void theOptionsMenuLeadsToEveryScreen() throws InterruptedException {
        host = GameHost.launch();
        RoboMenu menu = new RoboMenu(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        // The options menu is refused while the main menu is shown and offered once a board is in
        // play.
        assertFalse(host.activity.onPrepareOptionsMenu(menu));
        host.enterMode(3, BoardTest.PLAIN);
        assertTrue(host.activity.onPrepareOptionsMenu(menu));

        // Item ids as clicked here: 3 leaderboard with the mode, 4 profile, 2 settings, 6 submit
        // the best then the leaderboard, 1 mode picker, 7 clear the current score.
        shadowOf(host.activity).clickMenuItem(3);
        Intent scores = nextActivity();
        assertEquals(LeaderboardsScreenActivity.class.getName(), scores.getComponent().getClassName());
        // The default 0 in the lookup makes a missing "mode" extra fail the check.
        assertEquals(3, scores.getIntExtra("mode", 0));
        shadowOf(host.activity).clickMenuItem(4);
        assertEquals(ProfileScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        shadowOf(host.activity).clickMenuItem(2);
        assertTrue(dialog().findViewById(R.id.SoundCheckBox).isShown());
        dialog().cancel();

        // the stand-in takes the mode's best score, then the leaderboard opens
        host.view.setBestScore(77, 3);
        shadowOf(host.activity).clickMenuItem(6);
        // getScores sorts best first, so index 0 is the highest score kept for mode 3; the list is
        // static, so it is shared by every test in this process.
        assertEquals(77.0, ScoreloopManagerSingleton.getScores(3).get(0).getResult(), 0);
        assertEquals(LeaderboardsScreenActivity.class.getName(), nextActivity().getComponent().getClassName());

        // a mode picked and then cancelled is not taken
        shadowOf(host.activity).clickMenuItem(1);
        // Picking a mode only marks it; cancelling the dialog leaves mode 3 in place.
        dialog().findViewById(R.id.btn_mode_free).performClick();
        dialog().cancel();
        host.run(20);
        assertEquals(3, Settings.currentGameMode);
        shadowOf(host.activity).clickMenuItem(1);
        dialog().findViewById(R.id.btn_mode_timeattack).performClick();
        // Only OK takes the marked mode, here 4.
        dialog().findViewById(R.id.MenuButtonOK).performClick();
        host.run(20);
        assertEquals(4, Settings.currentGameMode);
        host.view.setCurScore(50, 4);
        // Item 7 clears the current score of the mode in play, 50 becoming 0.
        shadowOf(host.activity).clickMenuItem(7);
        assertEquals(0, host.view.getCurScore(4));
    }

    @Test
    public void theSettingsDialogTogglesAndSetsMusicAndSensitivity() throws InterruptedException {
        host = GameHost.launch();
        host.activity.showSettings();
        Dialog settings = dialog();
        // One click turns sound off, and the checkbox background switches to the sound-off
        // drawable.
        settings.findViewById(R.id.SoundCheckBox).performClick();
        assertFalse(Settings.soundOn);
        assertEquals(R.drawable.settings_sound_off,
                shadowOf(settings.findViewById(R.id.SoundCheckBox).getBackground()).getCreatedFromResId());

        ((SeekBar) settings.findViewById(R.id.SensitivitySeekBar)).setProgress(80);
        assertEquals(host.activity.getString(R.string.shake_value_high, 80),
                ((TextView) settings.findViewById(R.id.seekbar_text)).getText().toString());
        assertEquals(80, Settings.SHAKE_SENSITIVITY);

        // The music checkbox closes settings and opens the music dialog in its place.
        settings.findViewById(R.id.MusicCheckBox).performClick();
        assertFalse(settings.isShowing());
        dialog().findViewById(R.id.btnmus_jazzz).performClick();
        // Confirming the picked track also turns music on.
        dialog().findViewById(R.id.MenuButtonOKm).performClick();
        assertEquals(Settings.MUSIC_JAZZZ, Settings.currentMusic);
        assertTrue(Settings.musicOn);
    }

    @Test
    public void aShakePastTheSensitivityReachesTheBoard() throws InterruptedException {
        SensorManager sensors = (SensorManager) GameHost.context().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before launch, so it is present when the game starts
        // listening.
        shadowOf(sensors).addSensor(accelerometer);
        host = GameHost.launch();
        host.enterMode(3, BoardTest.PLAIN);

        // the same light shake, too light at sensitivity 0, is enough at 100
        for (int sensitivity = 0; sensitivity <= 100; sensitivity += 100) {
            ShakeListener.setSensitivity(sensitivity);
            // Six readings 120 ms apart; i % 2 * 2 gives 0 or 2 on each axis, so the sum runs 0,
            // 6, 0, 6, 0, 6.
            for (int i = 0; i < 6; i++) {
                host.run(120);
                // the sum of the axes moves by 6 in 120 ms
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[] { i % 2 * 2, i % 2 * 2, i % 2 * 2 }).build());
            }
            // At sensitivity 0 nothing counts and 3 - 0 = 3 shakes stay; at 100 the same readings
            // count once, 3 - 1 = 2.
            assertEquals(3 - sensitivity / 100, host.thread.getShakeView().getShakesLeft());
        }
    }

    @Test
    public void backShowsTheMenuThenTheExitDialog() throws InterruptedException {
        host = GameHost.launch();
        host.enterMode(3, BoardTest.PLAIN);
        // A three-cell drag changes the board, so the saved positions differ from the plain start.
        host.drag(new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 1, 0 });
        host.settle(BoardTest.PLAIN);
        String left = host.board().getSmileysPositions();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back in a mode shows the menu and saves the board under the key prefix plus the mode
        // number, 3 here.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(host.view.isMenuShown());
        assertEquals(left, prefs().getString(SmileyPopsActivity.PREF_KEY_SMILEYPOS + 3, null));

        // another mode, then back to the board as it was left
        host.enterMode(4, BoardTest.PLAIN);
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first menu button switches back to mode 3; runUntil waits for the switch, and the
        // extra 100 ms lets the board load.
        host.tap(100, 79);
        host.runUntil(() -> Settings.currentGameMode == 3 && !host.view.isMenuShown());
        host.run(100);
        assertEquals(left, host.board().getSmileysPositions());

        // This first Back only leaves the board for the menu.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // a whole Back press in the menu asks first
        host.activity.dispatchKeyEvent(back);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The whole press opens the exit dialog instead of finishing the activity.
        assertFalse(host.activity.isFinishing());
        dialog().findViewById(R.id.btn_remain_in_game).performClick();
        assertFalse(dialog().isShowing());
        assertFalse(host.activity.isFinishing());
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Only the exit button finishes the activity.
        dialog().findViewById(R.id.btn_exit_game).performClick();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void afterAMusicPlayerErrorTheMenuAndTheLevelUpSoundThroughTheLivePool() throws Exception {
        host = GameHost.launch();
        host.enterMode(3, BoardTest.ROW_LINE);
        // The restart message is posted straight to the activity's private handler; the 40 ms run
        // lets it be handled.
        Field handler = SmileyPopsActivity.class.getDeclaredField("playGameHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(host.activity)).sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART_SOUND_MANAGER);
        host.run(40);
        // The pool is read after the restart, so the checks below see the pool in use now.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool live = shadowOf((SoundPool) pool.get(SoundManager.getInstance()));

        // Adds the maximum less BoardRulesTest.unitsLeft, so the line popped by the next drag ends
        // the level and level 2 begins.
        host.board().getGameProgressBar().addProgressUnits(
                GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR - BoardRulesTest.unitsLeft(host.board()));
        host.drag(new int[] { 6, 0 }, new int[] { 7, 0 }, new int[] { 6, 1 });
        host.runUntil(() -> Settings.currentLevelSkilledMode == 2);
        assertTrue(live.wasResourcePlayed(R.raw.select));
        assertTrue(live.wasResourcePlayed(R.raw.pop));
        assertTrue(live.wasResourcePlayed(R.raw.levelup));

        // Back to the menu, then the first button, whose tap sound must also go through the live
        // pool.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.tap(100, 79);
        assertTrue(live.wasResourcePlayed(R.raw.hit_button));
    }

    @Test
    public void gameOverShowsTheScoreAndOffersSubmitOnlyAtTheBest() throws InterruptedException {
        host = GameHost.launch();
        host.enterMode(3, BoardTest.PLAIN);
        host.view.setBestScore(200, 3);
        // 150 against a best of 200 gives the 75% shown on game over.
        host.view.setCurScore(150, 3);
        // Taking the whole bar away ends the game.
        host.board().getGameProgressBar().addProgressUnits(-GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR);
        host.runUntil(() -> dialog().findViewById(R.id.game_over_score) != null);
        assertEquals(host.activity.getString(R.string.game_over_score_percent, "75%"),
                ((TextView) dialog().findViewById(R.id.game_over_score_percent)).getText().toString());
        // Below the best score, no submit is offered.
        assertFalse(dialog().findViewById(R.id.btn_submit_score).isShown());
        dialog().findViewById(R.id.btn_new_game).performClick();
        host.run(20);
        // New game starts over with a score of 0.
        assertEquals(0, host.view.getCurScore(3));

        // 200 equals the best, which is enough for submit to be offered.
        host.view.setCurScore(200, 3);
        host.board().getGameProgressBar().addProgressUnits(-GameProgressBar.MAX_UNITS_IN_PROGRESS_BAR);
        host.runUntil(() -> dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.btn_submit_score).isShown());
    }

    @Test
    public void settingsScoresAndTheBoardComeBackOnTheNextLaunch() throws InterruptedException {
        host = GameHost.launch();
        host.enterMode(4, BoardTest.PLAIN);
        host.activity.showSettings();
        dialog().findViewById(R.id.SoundCheckBox).performClick();
        host.view.setCurScore(42, 4);
        host.view.setBestScore(99, 4);
        // Taking 500 units changes the time-attack count, so the value saved differs from a fresh
        // game's.
        host.board().getGameProgressBar().addProgressUnits(-500);
        // Pausing before stopping follows Android's order on leaving.
        host.controller.pause();
        host.stop();
        int units = Settings.numberOfUnitsLeftTimeAttackMode;
        // The saved score is not the plain string "42", yet the relaunch must still read 42 back.
        assertNotEquals("42", prefs().getString(SmileyPopsActivity.PREF_KEY_CUR_SCORE + 4, null));

        // Clearing the shadow's dialogs lets the null check below prove that the second launch
        // opened none.
        ShadowDialog.reset();
        host = GameHost.launch();
        assertFalse(Settings.soundOn);
        assertEquals(42, host.view.getCurScore(4));
        assertEquals(99, host.view.getBestScore(4));
        assertEquals(units, Settings.numberOfUnitsLeftTimeAttackMode);
        assertEquals(BoardTest.PLAIN, host.board().getSmileysPositions());
        // no help after the first launch
        assertEquals(null, dialog());
    }

    @Test
    public void theRateMeDialogAppearsOnceFromTheFifthLaunch() throws InterruptedException {
        // A stored count of 4 makes this launch the fifth.
        prefs().edit().putInt(SmileyPopsActivity.PREF_KEY_LAUNCH_NUMBER, 4).commit();
        host = GameHost.launch();
        AlertDialog rateMe = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rateMe.isShowing());
        // The positive button opens the game's store page.
        rateMe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(20);
        assertEquals("market://details?id=com.nordano.smileypops", nextActivity().getDataString());
        host.controller.pause();
        host.stop();

        // After the reset, a null latest alert proves the next launch shows no rate-me dialog.
        ShadowAlertDialog.reset();
        host = GameHost.launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCrashLeavesAReportThatTheNextLaunchOffersToMail() throws InterruptedException {
        host = GameHost.launch();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join returns only after the thread's uncaught-exception handler has run, so the report
        // exists before the host stops.
        crashing.join();
        host.stop();

        host = GameHost.launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(20);
        // The started intent carries the mail in EXTRA_INTENT, as a chooser does.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        // Once offered, no .stacktrace file is left in the files directory.
        assertEquals(0, host.activity.getFilesDir().listFiles((File dir, String name) -> name.endsWith(".stacktrace")).length);
    }
}
