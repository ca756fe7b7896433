/*
 * Runs the game screen. It builds the surface view together with a main-thread Handler that is
 * passed to the view and to SoundManager.init, and links the game thread, SharedPreferences and
 * the online score service. Settings, scores and per-mode progress live in static Settings fields
 * and in the view. onCreate and onResume load them from preferences; onPause, Back and opening the
 * mode dialog write them back, with scores and remaining progress stored as strings encrypted
 * under per-field, per-mode keys. The settings, mode and help dialogs open after the game thread
 * and shake listener are paused, and their cancel listeners resume play. The game-over dialog
 * instead restarts the game, or defers the restart to the next onResume after a score submission.
 */
package com.nordano.smileypops.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordano.smileypops.lib.logic.GameMode;
import com.nordano.utils.Encryptor;
import com.nordano.utils.ErrorReporter;
import com.nordano.utils.ShakeListener;
import com.nordano.utils.SoundManager;
import com.nordano.utils.StatUtils;
import com.flurry.android.FlurryAgent;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ProfileScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

/**
 * Implements OnScoreSubmitObserver so that submitScore can register the activity, and
 * onScoreSubmit runs when the score service reports a submit result.
 */
public class SmileyPopsActivity extends Activity implements OnScoreSubmitObserver {
    /* CONST */
    public static final String TAG = "SmileyPops";
    /**
     * Codes in Message.what that the handler from createHandler dispatches. That handler is given
     * to the game view's constructor and to SoundManager.init.
     */
    public static final int MESSAGE_GAME_OVER = 0;
    public static final int MESSAGE_RESUME = 1;
    public static final int MESSAGE_RESTART_SOUND_MANAGER = 2;
    public static final int MESSAGE_SHOWHIGHSCORES = 3;
    public static final int MESSAGE_SHOWPROFILE = 4;
    public static final int MESSAGE_SHOWSETTINGS = 5;
    public static final int MESSAGE_SHOWHELP = 6;
    public static final int MESSAGE_RESTART = 7;

    public static final int GAME_MODE_MIN = 0;
    public static final int GAME_MODE_COUNT = 6;

    /**
     * Preference keys. The score, progress, shake, level and position keys get the game mode
     * number appended, so each mode keeps its own entry; a mode numbered 1 stores its best score
     * under "BestScore21".
     */
    public static final String PREF_KEY_SHOWTRAIL = "ShowFingerTrail";
    public static final String PREF_KEY_SOUND = "Sound";
    public static final String PREF_KEY_VIBRATE = "Vibrate";
    public static final String PREF_KEY_CUR_SCORE = "CurScore2";
    public static final String PREF_KEY_BEST_SCORE = "BestScore2";
    public static final String PREF_KEY_PROGRESS = "CurrentProgress2";
    public static final String PREF_KEY_SHAKES = "ShakesLeft";
    public static final String PREF_KEY_LEVEL = "GameLevel";
    public static final String PREF_KEY_SMILEYPOS = "CurrentPositions2";
    public static final String PREF_KEY_AMBIENCE = "Ambience";
    public static final String PREF_KEY_GAME_MODE = "GameMode2";
    /**
     * Stored as true once the rate prompt has been shown, after which checkRateMe skips the
     * prompt.
     */
    public static final String PREF_KEY_RATE_ME_DIALOG_SHOWN = "RateMeDialogShown";
    /**
     * Launch count written by savePreferences from currentLaunch; checkRateMe and
     * showHelpOnFirstRun both read it and add one.
     */
    public static final String PREF_KEY_LAUNCH_NUMBER = "SmileyPopsLaunchNumber";
    public static final String PREF_KEY_SHAKE_SENSITIVITY = "ShakeSensitivity";

    private static final String ADNETWORKS_KEYWORDS = "android games,game,casual games,entertainment,play games,free online games,gaming,applications,fun games,arcade games, smiley, smile, pop,kids";
    private static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

    private static final String GAME_ID = "YOUR_SCORELOOP_GAME_ID";
    private static final String GAME_SECRET = "YOUR_SCORELOOP_GAME_SECRET";

    /**
     * Public static position strings per mode; loadCurProgress replaces these starting values with
     * the stored strings, or "0" where none is stored.
     */
    public static String SmileyPos_Freestyle = "3";
    public static String SmileyPos_TimeAttack = "4";
    public static String SmileyPos_Skilled = "5";

    /* Variables */
    private BubbleSmileysSurfaceView gameView;
    /**
     * Created in onCreate on the main thread, so its messages are handled there;
     * restartSoundManager also passes it to SoundManager.init.
     */
    private Handler playGameHandler;
    private SharedPreferences mPrefs;
    /**
     * The settings, help and exit dialogs are built once in onCreate and reused. The mode, music
     * and game-over dialogs are removed in their cancel listeners, so onCreateDialog builds them
     * again on the next showDialog.
     */
    private Dialog settingsDialog;
    private Dialog helpDialog;
    private Dialog modeDialog;
    /**
     * The dialog last recorded as open; a game-over message cancels it before showing the
     * game-over dialog.
     */
    private Dialog currentDialog;
    private Dialog exitDialog;
    /**
     * Guard for this activity instance. Once checkRateMe finds no prompt due, later resumes skip
     * its launch counting until the activity is created again.
     */
    private boolean didCheckRateMe;
    private FrameLayout parentView;

    /* constants */
    private final int DIALOG_RATE_ME = 0;
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private final int DIALOG_SETTINGS = 1;
    private final int DIALOG_GAMEMODE = 2;
    private final int DIALOG_GAME_OVER = 3;
    private final int DIALOG_HELP = 5;
    private final int DIALOG_EXIT = 6;
    private final int DIALOG_MUSIC = 7;

    /**
     * Menu item ids counted from Menu.FIRST; onOptionsItemSelected switches on them.
     */
    private final int MENU_MODE = Menu.FIRST;
    public static final String INTENT_SUBMIT = "SUBMIT";
    public static final String INTENT_SCORE = "SCORE";
    private final int MENU_SETTINGS = Menu.FIRST + 1;
    private final int MENU_HIGH_SCORES = Menu.FIRST + 2;
    private final int MENU_PROFILE = Menu.FIRST + 3;
    private final int MENU_HELP = Menu.FIRST + 4;
    private final int MENU_SUBMIT = Menu.FIRST + 5;
    private final int MENU_NEW_GAME = Menu.FIRST + 6;
    /**
     * Mode in force when the mode dialog opened. The dialog's cancel listener restores
     * Settings.currentGameMode from it, and OK first updates it when the pick differs.
     */
    private int lastMode;
    /**
     * Launch count for this run, set by checkRateMe to the stored count plus one and written back
     * by savePreferences; it is 0 until checkRateMe first reads preferences.
     */
    private int currentLaunch = 0;
    /**
     * Tells the game-over cancel listener whether to restart. The submit button clears it for one
     * cancel, and the listener sets it back to true.
     */
    private boolean startNewGame = true;
    public static final String URL_BUY_COINS = "http://community.scoreloop.com/dashboard/prices";

    private volatile boolean execute;
    /**
     * Copied from Settings when the activity object is constructed.
     */
    public final boolean ADS_ENABLED = Settings.ADS_ENABLED;

    private ShakeListener shakeListener;
    /**
     * Set in onCreate when the screen is under 400 pixels tall.
     */
    private boolean isLdpiDevice = false;

    private View inMobiView = null;
    private final boolean IN_MOBI_AD_TEST_MODE = false;
    /**
     * Prefix of every Encryptor key. Each stored score or progress value is encrypted under this
     * seed plus a field label and the mode number, so every field and mode pair uses its own key.
     */
    private final String ENCRYPTION_SEED = "HjkhUU&^gh(*85HG0g";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        // setup our main theme with background (for all loading screens)
        setTheme(R.style.Theme_NoBackground);

        // setTheme has to come before super.onCreate and before any view is created for the
        // platform to apply it to the window.
        super.onCreate(icicle);

        // setup error reporting
        ErrorReporter reporter = ErrorReporter.getInstance();
        reporter.Init(this);
        reporter.CheckErrorsAndSendMailIfUserApproves(this);

        // Initialised here, before any menu or dialog action can reach
        // ScoreloopManagerSingleton.get() in submitScore.
        ScoreloopManagerSingleton.init(this);

        // define screen density
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Density is derived from the width alone against a 320-pixel baseline at 160: a
        // 480-pixel-wide screen gives 480 / 320 * 160 = 240. Y takes the same value, and the dip
        // sizes below are computed from these, so they must be set first.
        StatUtils.screenDensityX = metrics.widthPixels / 320.f * 160.f;
        StatUtils.screenDensityY = StatUtils.screenDensityX;

        StatUtils.screenWidthPix = metrics.widthPixels;
        StatUtils.screenHeightPix = metrics.heightPixels;

        StatUtils.screenWidthDip = StatUtils.pixelToDip_X(metrics.widthPixels);
        StatUtils.screenHeightDip = StatUtils.pixelToDip_Y(metrics.heightPixels);

        // Private preferences file named by TAG; every load and save in this class goes through
        // this instance.
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
        Settings.MAIN_FONT = Typeface.createFromAsset(this.getAssets(),
                "fonts/mainfont.ttf");

        // The handler must exist before the view, which takes it in its constructor.
        playGameHandler = createHandler();
        gameView = new BubbleSmileysSurfaceView(this, playGameHandler);

        // Read before the other loads; a first run defaults to skill-based mode. lastMode starts
        // equal, so cancelling the mode dialog straight away changes nothing.
        Settings.currentGameMode = mPrefs.getInt(PREF_KEY_GAME_MODE, GameMode.SKILL_BASED);
        lastMode = Settings.currentGameMode;
        didCheckRateMe = false;
        // loadPreferences pushes the stored scores into gameView, so it has to follow the view's
        // construction.
        loadPreferences();
        loadCurProgress();

        // Built after loadPreferences, so the settings buttons start with the stored sound, music,
        // vibrate and trail states.
        settingsDialog = createSettingsDialog();
        helpDialog = createHelpDialog();
        exitDialog = createExitDialog();

        // The game view is wrapped in a FrameLayout, and onCreateAds receives this same layout.
        parentView = new FrameLayout(this);
        parentView.addView(gameView);
        if (StatUtils.screenHeightPix < 400)
            isLdpiDevice = true;

        // Shake events are forwarded to the game view, and any exception from it is swallowed
        // inside the callback.
        shakeListener = new ShakeListener(this);
        shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                try {
                    gameView.onShake();
                } catch (Exception e) {}
            }
        });

        setContentView(parentView);


        // Called last, once the content view is set.
        onCreateAds(parentView);
    }

    /**
     * Empty hook that receives the root layout; a subclass can override it to add views on top of
     * the game view.
     */
    protected void onCreateAds(FrameLayout parentView) {

    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart called");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart called");
    }

    /**
     * Order of steps: preferences and scores are reloaded, the rate prompt and first-run help may
     * open, then the game thread resumes and any pending post-submission restart runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        // Analytics session opened here and closed in onPause.
        FlurryAgent.onStartSession(this, FLURRY_ID);
        // Reloading here brings back the values onPause saved, including the per-mode scores
        // pushed into gameView.
        loadPreferences();
        checkRateMe();
        showHelpOnFirstRun();
        resumeGame();
        // Acts only when the game-over submit path has set Settings.AFTER_SUBMISSION.
        restartIfAfterSubmission();
    }

    /**
     * The game thread is paused first. Then settings and scores are committed, then board
     * progress, and the analytics session ends before super.onPause.
     */
    @Override
    protected void onPause() {
        pauseGame();
        // Also stores the launch count that checkRateMe computed, which is how the count grows
        // from run to run.
        savePreferences();
        saveCurProgress();
        FlurryAgent.onEndSession(this);
        super.onPause();
    }

    /**
     * After the activity is destroyed the process is ended, so static state such as Settings
     * starts over on the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.runFinalization();
        System.exit(0);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. onCreate calls
     * this on the main thread, so every case below runs there and may touch views and dialogs.
     */
    private Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message m) {

                // A what value without a case is ignored.
                switch (m.what) {
                    case MESSAGE_SHOWSETTINGS:
                        showSettings();
                        break;
                    case MESSAGE_RESUME:
                        resumeGame();
                        break;
                    case MESSAGE_SHOWHIGHSCORES:
                        showTopScores();
                        break;
                    case MESSAGE_RESTART:
                        restartGame(false);
                        break;
                    case MESSAGE_SHOWPROFILE:
                        showProfile();
                        break;
                    case MESSAGE_GAME_OVER:
                        // A dialog recorded as current is cancelled first, which also fires its
                        // cancel listener. Any failure here is swallowed so the game-over dialog
                        // still shows.
                        if (currentDialog != null) {
                            try {
                                currentDialog.cancel();
                            } catch (Exception e) {
                            }
                        }
                        // The game-over cancel listener removes this dialog, so each game over
                        // builds a fresh one with the latest scores.
                        showDialog(DIALOG_GAME_OVER);
                        break;
                    case MESSAGE_RESTART_SOUND_MANAGER:
                        restartSoundManager();
                        break;
                    case MESSAGE_SHOWHELP:
                        showHelp();
                        break;
                }
            }
        };
    }

    /**
     * Six items are added with order values 0 to 5; returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, MENU_NEW_GAME, 0, getString(R.string.menu_new_game))
                .setIcon(R.drawable.ic_menu_play_clip);

        menu.add(0, MENU_MODE, 1, getString(R.string.menu_game_mode)).setIcon(
                R.drawable.ic_menu_emoticons);

        menu.add(0, MENU_HIGH_SCORES, 2, getString(R.string.menu_high_scores))
                .setIcon(R.drawable.menu_highscores);

        menu.add(0, MENU_PROFILE, 3, getString(R.string.menu_profile))
                .setIcon(R.drawable.menu_profile);

        menu.add(0, MENU_SETTINGS, 4, getString(R.string.menu_settings))
                .setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(0, MENU_SUBMIT, 5, getString(R.string.submit_score)).setIcon(
                android.R.drawable.ic_menu_upload);

        return true;
    }

    /**
     * Returning false keeps the options menu from opening; a null view is handled the same way as
     * a shown in-game menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // no options menu while the in-game menu is shown
        if (gameView == null)
            return false;
        if (gameView.isMenuShown())
            return false;

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * saveProgressBarSettings runs before any item acts, so a mode change, restart or submission
     * works from current progress bar values in Settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        saveProgressBarSettings();

        switch (item.getItemId()) {
            case MENU_MODE:
                showChooseMode();
                return true;

            case MENU_SETTINGS:
                showSettings();
                return true;

            case MENU_HELP:
                showHelp();
                return true;

            case MENU_NEW_GAME:
                restartGame(true);
                return true;

            case MENU_HIGH_SCORES:
                showTopScores();
                return true;

            case MENU_PROFILE:
                showProfile();
                return true;

            case MENU_SUBMIT:
                submitScore();
                return true;
        }
        // Unhandled ids return false so other handlers can process them.
        return false;
    }

    /**
     * Called by the platform the first time showDialog uses an id, and again after removeDialog;
     * the returned dialog is cached per id. Settings, help and exit return the instances built in
     * onCreate, while the other cases build a new dialog now.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        switch (id) {
            // Not cancelable, so the user must choose Yes or No; Yes opens the app's details page
            // through an ACTION_VIEW intent.
            case DIALOG_RATE_ME:
                builder
                        .setMessage(R.string.rateme_prompt)
                        .setCancelable(false)
                        .setPositiveButton(
                                getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {

                                        Intent i = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri
                                                        .parse("market://details?id=com.nordano.smileypops"));
                                        startActivity(i);

                                    }
                                })
                        .setNegativeButton(getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        // put the alert dialog away
                                    }
                                });
                AlertDialog alert = builder.create();
                // Records the prompt as the current dialog and returns early, bypassing the common
                // return below.
                currentDialog = alert;
                return alert;
            case DIALOG_SETTINGS:
                dialog = settingsDialog;
                break;

            case DIALOG_GAMEMODE:
                dialog = createGameModeDialog();
                break;

            case DIALOG_MUSIC:
                dialog = createMusicDialog();
                break;

            case DIALOG_GAME_OVER:
                dialog = createGameOverDialog();
                break;

            case DIALOG_HELP:
                dialog = helpDialog;
                break;

            case DIALOG_EXIT:
                dialog = exitDialog;
                break;
        }

        // An id without a case returns null.
        return dialog;
    }

    /**
     * Defaults when a key is missing: sound, music, vibrate and trail on, shake sensitivity 50,
     * and the MUSIC_POLKKA track.
     */
    private void loadPreferences() {
        // Scores go straight into gameView, so gameView must be non-null here.
        loadScoresFromPrefs();
        Settings.soundOn = mPrefs.getBoolean(PREF_KEY_SOUND, true);
        Settings.musicOn = mPrefs.getBoolean(PREF_KEY_AMBIENCE, true);
        Settings.vibrateOn = mPrefs.getBoolean(PREF_KEY_VIBRATE, true);
        Settings.SHAKE_SENSITIVITY = mPrefs.getInt(PREF_KEY_SHAKE_SENSITIVITY,
                50);
        Settings.SHOW_TRAIL = mPrefs.getBoolean(PREF_KEY_SHOWTRAIL, true);
        Settings.currentMusic = mPrefs.getInt("CURRENT_MUSIC", Settings.MUSIC_POLKKA);
    }

    /**
     * Loads the three modes shown here, each from its own encrypted keys.
     */
    public void loadScoresFromPrefs() {
        loadScoreForMode(GameMode.SKILL_BASED);
        loadScoreForMode(GameMode.TIME_BASED);
        loadScoreForMode(GameMode.FREESTYLE);
    }

    /**
     * Mirrors loadPreferences. All values go through one editor and one commit.
     */
    private void savePreferences() {
        // Copies the progress bar state into Settings before anything is written; it does not use
        // the editor below.
        saveProgressBarSettings();
        SharedPreferences.Editor ed = mPrefs.edit();

        ed.putInt(PREF_KEY_LAUNCH_NUMBER, currentLaunch);
        saveScoreForMode(GameMode.SKILL_BASED, ed);
        saveScoreForMode(GameMode.TIME_BASED, ed);
        saveScoreForMode(GameMode.FREESTYLE, ed);

        ed.putBoolean(PREF_KEY_SOUND, Settings.soundOn);
        ed.putBoolean(PREF_KEY_AMBIENCE, Settings.musicOn);
        ed.putBoolean(PREF_KEY_VIBRATE, Settings.vibrateOn);
        ed.putBoolean(PREF_KEY_SHOWTRAIL, Settings.SHOW_TRAIL);
        ed.putInt("CURRENT_MUSIC", Settings.currentMusic);
        ed.putInt(PREF_KEY_SHAKE_SENSITIVITY, Settings.SHAKE_SENSITIVITY);

        // The mode saved here is the one onCreate restores on the next launch.
        ed.putInt(PREF_KEY_GAME_MODE, Settings.currentGameMode);
        ed.commit();
    }

    /**
     * Returns true only when it shows the prompt. For example, a stored count of 4 gives launch 5;
     * if 5 reaches LAUNCHES_BEFORE_SHOW_RATE_ME and the prompt was never shown, the flag is stored
     * and the prompt is displayed.
     */
    private boolean checkRateMe() {

        if (didCheckRateMe) {
            return false;
        }

        if (mPrefs != null) {

            currentLaunch = mPrefs.getInt(PREF_KEY_LAUNCH_NUMBER, 0) + 1;

            Settings.currentLaunch = currentLaunch;
            Settings.rateMeDialogHasBeenShown = mPrefs.getBoolean(
                    PREF_KEY_RATE_ME_DIALOG_SHOWN, false);

            // The shown flag is committed before showDialog, so it is already stored while the
            // prompt is open.
            if ((currentLaunch >= Settings.LAUNCHES_BEFORE_SHOW_RATE_ME)
                    && !(Settings.rateMeDialogHasBeenShown)) {
                Settings.rateMeDialogHasBeenShown = true;
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putBoolean(PREF_KEY_RATE_ME_DIALOG_SHOWN, true);
                ed.commit();
                showDialog(DIALOG_RATE_ME);
                return true;
            } else {
                // Only this branch sets the guard. After the prompt is shown, the next resume
                // counts once more and ends here because the flag is now stored.
                didCheckRateMe = true;
                return false;
            }

        }
        return false;
    }

    /**
     * Reads the stored count without writing it. Help therefore shows while the stored count is
     * still 0, which lasts until the first onPause saves a count of 1.
     */
    private boolean showHelpOnFirstRun() {
        if (mPrefs != null) {

            int launchNumber = mPrefs.getInt(PREF_KEY_LAUNCH_NUMBER, 0) + 1;
            if (launchNumber <= 1) {
                showHelp();
                return true;
            } else
                return false;
        }
        return false;
    }

    /**
     * Both values start at 0. A missing key yields the text "NULL", which goes to
     * Encryptor.decrypt like any stored value. The current score is parsed first, so a failure on
     * the best score keeps the parsed current score and leaves best at 0.
     */
    private void loadScoreForMode(int mode) {
        int s = 0;
        int bs = 0;
        try {
            String scoreEncrypted = mPrefs.getString(PREF_KEY_CUR_SCORE
                    + Integer.toString(mode), "NULL");
            String scoreDecrypted = Encryptor
                    .decrypt(ENCRYPTION_SEED + "curScore"
                            + Integer.toString(mode), scoreEncrypted);
            // Integer.valueOf throws NumberFormatException on text that is not a number, and the
            // catch below keeps the defaults.
            s = Integer.valueOf(scoreDecrypted);

            String bestScoreEncrypted = mPrefs.getString(PREF_KEY_BEST_SCORE
                    + Integer.toString(mode), "NULL");
            String bestScoreDecrypted = Encryptor
                    .decrypt(ENCRYPTION_SEED + "bestScore"
                            + Integer.toString(mode), bestScoreEncrypted);
            bs = Integer.valueOf(bestScoreDecrypted);
        } catch (Exception e) {}

        // Runs even after a failure, so a mode with no readable entry is set to 0 in the view.
        gameView.setCurScore(s, mode);
        gameView.setBestScore(bs, mode);
    }

    /**
     * Reads both scores from gameView and writes them as encrypted decimal strings. The caller's
     * editor commits them. A failure is swallowed and leaves that key's earlier stored value in
     * place.
     */
    private void saveScoreForMode(int mode, SharedPreferences.Editor ed) {
        int score = gameView.getCurScore(mode);
        int bestScore = gameView.getBestScore(mode);

        try {
            // put curent score
            String scoreEncrypted = Encryptor.encrypt(
                    ENCRYPTION_SEED + "curScore"
                            + Integer.toString(mode), Integer.toString(score));
            ed.putString(PREF_KEY_CUR_SCORE + Integer.toString(mode),
                    scoreEncrypted);

            // put best score
            String bestScoreEncrypted = Encryptor.encrypt(
                    ENCRYPTION_SEED + "bestScore"
                            + Integer.toString(mode), Integer
                            .toString(bestScore));
            ed.putString(PREF_KEY_BEST_SCORE + Integer.toString(mode),
                    bestScoreEncrypted);

        } catch (Exception e) {} // ignore
    }

    /**
     * Nothing is saved when the view returns no positions string. Progress, shakes and level are
     * written for the skill and time modes; positions are written only for the active mode.
     */
    private void saveCurProgress() {
        String str = gameView.getSmileysPositions();
        if (str != null) {
            try {
                SharedPreferences.Editor ed = mPrefs.edit();
                String progressEncryptedSkilled = Encryptor
                        .encrypt(ENCRYPTION_SEED + "currentProgress"
                                + Integer.toString(GameMode.SKILL_BASED), Integer
                                .toString(Settings.numberOfUnitsLeftSkilledMode));
                ed.putString(PREF_KEY_PROGRESS
                        + Integer.toString(GameMode.SKILL_BASED),
                        progressEncryptedSkilled);

                String progressEncryptedTimed = Encryptor
                        .encrypt(
                                ENCRYPTION_SEED + "currentProgress"
                                        + Integer.toString(GameMode.TIME_BASED),
                                Integer.toString(Settings.numberOfUnitsLeftTimeAttackMode));
                ed.putString(PREF_KEY_PROGRESS
                        + Integer.toString(GameMode.TIME_BASED),
                        progressEncryptedTimed);

                // Only the active mode's positions are replaced; saved positions of other modes
                // stay as they were.
                ed.putString(PREF_KEY_SMILEYPOS
                        + Integer.toString(Settings.currentGameMode), str);
                ed.putInt(PREF_KEY_SHAKES
                        + Integer.toString(GameMode.SKILL_BASED), GameMode
                        .GET_SHAKES(GameMode.SKILL_BASED));
                ed.putInt(PREF_KEY_SHAKES
                        + Integer.toString(GameMode.TIME_BASED), GameMode
                        .GET_SHAKES(GameMode.TIME_BASED));

                ed.putInt(PREF_KEY_LEVEL
                        + Integer.toString(GameMode.SKILL_BASED),
                        Settings.currentLevelSkilledMode);
                ed.putInt(PREF_KEY_LEVEL
                        + Integer.toString(GameMode.TIME_BASED),
                        Settings.currentLevelTimeAttackMode);
                // If any encrypt call throws, this commit is skipped and none of the values from
                // this call are saved.
                ed.commit();

            } catch (Exception e) {} // ignore
        }
    }

    // loads saved positions, shakes, levels and progress
    private void loadCurProgress() {

        // Position strings default to "0" when no save exists.
        SmileyPos_Freestyle = mPrefs.getString(PREF_KEY_SMILEYPOS
                + Integer.toString(GameMode.FREESTYLE), "0");

        SmileyPos_TimeAttack = mPrefs.getString(PREF_KEY_SMILEYPOS
                + Integer.toString(GameMode.TIME_BASED), "0");

        SmileyPos_Skilled = mPrefs.getString(PREF_KEY_SMILEYPOS
                + Integer.toString(GameMode.SKILL_BASED), "0");

        // Defaults when nothing is stored: 3 shakes and level 1 for each of the two modes.
        Settings.shakesSkilledMode = mPrefs.getInt(PREF_KEY_SHAKES
                + Integer.toString(GameMode.SKILL_BASED), 3);
        Settings.shakesTimeAttackMode = mPrefs.getInt(PREF_KEY_SHAKES
                + Integer.toString(GameMode.TIME_BASED), 3);

        Settings.currentLevelSkilledMode = mPrefs.getInt(PREF_KEY_LEVEL
                + Integer.toString(GameMode.SKILL_BASED), 1);
        Settings.currentLevelTimeAttackMode = mPrefs.getInt(PREF_KEY_LEVEL
                + Integer.toString(GameMode.TIME_BASED), 1);

        // A stored or default progress of 0 or less leaves the existing Settings value in place.
        // An exception in the skill-based part also skips the time-based part.
        try {
            String progressEncryptedSkilled = mPrefs.getString(
                    PREF_KEY_PROGRESS + Integer.toString(GameMode.SKILL_BASED),
                    "0");
            String progressDecryptedSkilled = Encryptor.decrypt(
                    ENCRYPTION_SEED + "currentProgress"
                            + Integer.toString(GameMode.SKILL_BASED),
                    progressEncryptedSkilled);
            int progressSkilled = Integer.valueOf(progressDecryptedSkilled);
            if (progressSkilled > 0)
                Settings.numberOfUnitsLeftSkilledMode = progressSkilled;

            String progressEncryptedTimed = mPrefs.getString(PREF_KEY_PROGRESS
                    + Integer.toString(GameMode.TIME_BASED), "0");
            String progressDecryptedTimed = Encryptor.decrypt(
                    ENCRYPTION_SEED + "currentProgress"
                            + Integer.toString(GameMode.TIME_BASED),
                    progressEncryptedTimed);
            int progressTimed = Integer.valueOf(progressDecryptedTimed);
            if (progressTimed > 0)
                Settings.numberOfUnitsLeftTimeAttackMode = progressTimed;
        } catch (Exception e) {} // ignore
    }

    /**
     * Pauses first; the settings dialog's cancel listener resumes.
     */
    public void showSettings() {
        pauseGame();
        currentDialog = settingsDialog;
        showDialog(DIALOG_SETTINGS);
    }

    /**
     * Board progress is saved before the dialog opens, because OK can restart the game in another
     * mode.
     */
    public void showChooseMode() {
        pauseGame();
        saveCurProgress();
        currentDialog = modeDialog;
        // Snapshot that the dialog's cancel and OK handlers use to undo or detect a change.
        lastMode = Settings.currentGameMode;
        showDialog(DIALOG_GAMEMODE);
    }

    /**
     * Built once and reused. The listeners below write straight into Settings and swap the button
     * backgrounds; the values reach preferences only in savePreferences.
     */
    protected Dialog createSettingsDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_settings,
                null);
        final Dialog dialog = new Dialog(this,
                R.style.Dialog_TransparentCustom);
        dialog.setContentView(textEntryView);

        // Reached from the OK button, Back, or a touch outside; each path resumes the game.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                resumeGame();
            }
        });

        final Button soundBox = (Button) textEntryView
                .findViewById(R.id.SoundCheckBox);
        soundBox
                .setBackgroundResource(Settings.soundOn ? R.drawable.settings_sound_on
                        : R.drawable.settings_sound_off);
        soundBox.setTypeface(Settings.MAIN_FONT);
        // Each toggle flips its Settings flag and switches the background to match. Playing sounds
        // are not touched here.
        soundBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Settings.soundOn = !Settings.soundOn;
                v
                        .setBackgroundResource(Settings.soundOn ? R.drawable.settings_sound_on
                                : R.drawable.settings_sound_off);
            }
        });

        final Button musicBox = (Button) textEntryView
                .findViewById(R.id.MusicCheckBox);
        musicBox
                .setBackgroundResource(Settings.musicOn ? R.drawable.settings_music_on
                        : R.drawable.settings_music_off);
        musicBox.setTypeface(Settings.MAIN_FONT);
        musicBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissed, not cancelled, so the game stays paused behind the music dialog.
                // onCreateDialog then builds the music dialog afresh.
                dialog.dismiss();
                showDialog(DIALOG_MUSIC);
            }
        });

        final Button vibrateBox = (Button) textEntryView
                .findViewById(R.id.VibrateCheckBox);
        vibrateBox
                .setBackgroundResource(Settings.vibrateOn ? R.drawable.settings_vibrate_on
                        : R.drawable.settings_vibrate_off);
        vibrateBox.setTypeface(Settings.MAIN_FONT);
        vibrateBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Settings.vibrateOn = !Settings.vibrateOn;
                v
                        .setBackgroundResource(Settings.vibrateOn ? R.drawable.settings_vibrate_on
                                : R.drawable.settings_vibrate_off);
            }
        });

        final Button fingerTrailBox = (Button) textEntryView
                .findViewById(R.id.TrailCheckBox);
        fingerTrailBox
                .setBackgroundResource(Settings.SHOW_TRAIL ? R.drawable.settings_trail_on
                        : R.drawable.settings_trail_off);
        fingerTrailBox.setTypeface(Settings.MAIN_FONT);
        fingerTrailBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Settings.SHOW_TRAIL = !Settings.SHOW_TRAIL;
                v
                        .setBackgroundResource(Settings.SHOW_TRAIL ? R.drawable.settings_trail_on
                                : R.drawable.settings_trail_off);
            }
        });

        final TextView shakeBarTextView = (TextView) textEntryView
                .findViewById(R.id.seekbar_text);
        shakeBarTextView.setTypeface(Settings.MAIN_FONT);

        SeekBar sensitivityBar = (SeekBar) textEntryView
                .findViewById(R.id.SensitivitySeekBar);
        // Range 0 to 100, the same range as the stored SHAKE_SENSITIVITY.
        sensitivityBar.setMax(100);
        sensitivityBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress,
                            boolean byUser) {
                        // The value goes to ShakeListener at once and to Settings for saving, with
                        // no confirm step.
                        ShakeListener.setSensitivity(progress);
                        String shakeValue;
                        // Three bands: below 40 low, 40 to 74 medium, 75 and up high. For example,
                        // 60 picks the medium string, which is then formatted with 60.
                        if (progress < 40)
                            shakeValue = getString(R.string.shake_value_low);
                        else if (progress >= 40 && progress < 75)
                            shakeValue = getString(R.string.shake_value_meduim);
                        else
                            // >= 75
                            shakeValue = getString(R.string.shake_value_high);

                        String txt = String.format(shakeValue, progress);
                        shakeBarTextView.setText(txt);
                        Settings.SHAKE_SENSITIVITY = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
        // Set after the listener is attached, so the stored value is reported to it and fills in
        // the label and the ShakeListener sensitivity.
        sensitivityBar.setProgress(Settings.SHAKE_SENSITIVITY);

        Button okButton = (Button) textEntryView
                .findViewById(R.id.MenuButtonOK);
        okButton.setTypeface(Settings.MAIN_FONT);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        // Records itself as current when built; showSettings sets this again on each opening.
        currentDialog = dialog;
        return dialog;
    }

    /**
     * Rebuilt on each opening because its cancel listener calls removeDialog, so the radio buttons
     * show the mode current at that time.
     */
    protected Dialog createGameModeDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_gamemode,
                null);
        final Dialog dialog = new Dialog(this,
                R.style.Dialog_TransparentCustom);
        dialog.setContentView(textEntryView);
        // Cancelling by Back, by an outside touch or through OK all pass through this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Settings.currentGameMode = lastMode; // a pick is taken only by OK
                resumeGame();
                // After removal, the next showDialog calls createGameModeDialog again.
                removeDialog(DIALOG_GAMEMODE);
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        RadioButton rbTimeAttack = (RadioButton) textEntryView
                .findViewById(R.id.btn_mode_timeattack);
        rbTimeAttack.setTypeface(Settings.MAIN_FONT);
        RadioButton rbSkill = (RadioButton) textEntryView
                .findViewById(R.id.btn_mode_skill);
        rbSkill.setTypeface(Settings.MAIN_FONT);
        RadioButton rbFreestyle = (RadioButton) textEntryView
                .findViewById(R.id.btn_mode_free);
        rbFreestyle.setTypeface(Settings.MAIN_FONT);

        // set correctly the current checked radio button
        if (Settings.currentGameMode == GameMode.TIME_BASED)
            rbTimeAttack.setChecked(true);
        else if (Settings.currentGameMode == GameMode.SKILL_BASED)
            rbSkill.setChecked(true);
        else if (Settings.currentGameMode == GameMode.FREESTYLE)
            rbFreestyle.setChecked(true);

        // The radio listeners change Settings.currentGameMode immediately. Only the OK button
        // keeps it, compares it with lastMode and restarts; any other cancel puts lastMode back.
        rbTimeAttack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked)
                    Settings.currentGameMode = GameMode.TIME_BASED;
            }

        });

        rbSkill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked)
                    Settings.currentGameMode = GameMode.SKILL_BASED;
            }

        });

        rbFreestyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked)
                    Settings.currentGameMode = GameMode.FREESTYLE;
            }

        });

        Button okButton = (Button) textEntryView
                .findViewById(R.id.MenuButtonOK);
        okButton.setTypeface(Settings.MAIN_FONT);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel listener runs later from the queue: it resumes the game, removes the
                // dialog and puts lastMode back, which now holds the chosen mode. A restart
                // follows only if the mode is different.
                dialog.cancel();
                if (lastMode != Settings.currentGameMode) {
                    lastMode = Settings.currentGameMode;
                    restartGame(false);
                }
            }
        });

        // Recorded as current, so a game-over message cancels it.
        currentDialog = dialog;
        return dialog;
    }

    /**
     * Opened from the settings music button after settings was dismissed without resuming, so this
     * dialog's cancel listener is what resumes the game. It is rebuilt each time through
     * removeDialog.
     */
    protected Dialog createMusicDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_music, null);
        final Dialog dialog = new Dialog(this,
                R.style.Dialog_TransparentCustom);
        dialog.setContentView(textEntryView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                resumeGame();
                removeDialog(DIALOG_MUSIC);
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        final RadioButton rbPolkka = (RadioButton) textEntryView
                .findViewById(R.id.btnmus_polkka);
        rbPolkka.setTypeface(Settings.MAIN_FONT);
        final RadioButton rbJazz = (RadioButton) textEntryView
                .findViewById(R.id.btnmus_jazzz);
        rbJazz.setTypeface(Settings.MAIN_FONT);
        final RadioButton rbRandom = (RadioButton) textEntryView
                .findViewById(R.id.btnmus_random);
        rbRandom.setTypeface(Settings.MAIN_FONT);
        final RadioButton rbNoMus = (RadioButton) textEntryView
                .findViewById(R.id.btnmus_nomus);
        rbNoMus.setTypeface(Settings.MAIN_FONT);

        // Pre-checks the stored choice; an unknown value leaves every button unchecked.
        if (Settings.currentMusic == Settings.MUSIC_POLKKA)
            rbPolkka.setChecked(true);
        else if (Settings.currentMusic == Settings.MUSIC_JAZZZ)
            rbJazz.setChecked(true);
        else if (Settings.currentMusic == Settings.MUSIC_RANDOM)
            rbRandom.setChecked(true);
        else if (Settings.currentMusic == Settings.MUSIC_NOMUSIC)
            rbNoMus.setChecked(true);

        Button okButton = (Button) textEntryView
                .findViewById(R.id.MenuButtonOKm);
        okButton.setTypeface(Settings.MAIN_FONT);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The radio buttons are read after cancel through their final references.
                dialog.cancel();

                // Music is on for every choice except the no-music button. With no button checked,
                // music is on and the current track stays.
                Settings.musicOn = true;
                if (rbPolkka.isChecked())
                    Settings.currentMusic = Settings.MUSIC_POLKKA;
                else if (rbJazz.isChecked())
                    Settings.currentMusic = Settings.MUSIC_JAZZZ;
                else if (rbRandom.isChecked())
                    Settings.currentMusic = Settings.MUSIC_RANDOM;
                else if (rbNoMus.isChecked()) {
                    Settings.musicOn = false;
                    Settings.currentMusic = Settings.MUSIC_NOMUSIC;
                }

                // Applies the choice at once by playing or pausing the looping music; with no
                // SoundManager instance this step is skipped.
                SoundManager sm = SoundManager.getInstance();
                if (sm != null) {
                    if (Settings.musicOn)
                        sm.playLoopingSound(sm.getMusicId());
                    else
                        sm.pauseLoopingSounds();
                }
            }
        });

        currentDialog = dialog;
        return dialog;
    }

    /**
     * Built fresh for each game over, using the current mode's current and best scores at that
     * moment.
     */
    protected Dialog createGameOverDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_game_over,
                null);
        final Dialog dialog = new Dialog(this,
                R.style.Dialog_TransparentCustom);
        dialog.setContentView(textEntryView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // New Game and Back both leave startNewGame true and restart with a clear. The
                // submit path set it false, so there is no restart here; onResume restarts later
                // through AFTER_SUBMISSION.
                if (startNewGame)
                    restartGame(true);

                startNewGame = true; // set to default for next time
                removeDialog(DIALOG_GAME_OVER);
            }
        });

        int score = gameView.getCurScore(Settings.currentGameMode);
        int best_score = gameView.getBestScore(Settings.currentGameMode);
        // Truncated percent of the best score: 150 against a best of 200 gives 75. With a best of
        // 0, a positive score divides to infinity, which casts to Integer.MAX_VALUE, while 0/0
        // gives NaN, which casts to 0.
        int percents = (int) (((float) score * 100) / best_score);

        String pString = Integer.toString(percents) + "%";

        TextView scoreView = (TextView) textEntryView
                .findViewById(R.id.game_over_score);
        scoreView.setText(String.format(
                getString(R.string.game_over_score), Integer
                        .toString(score)));
        scoreView.setTypeface(Settings.MAIN_FONT);

        TextView scoreViewPercent = (TextView) textEntryView
                .findViewById(R.id.game_over_score_percent);
        scoreViewPercent.setText(String.format(
                getString(R.string.game_over_score_percent), pString));
        scoreViewPercent.setTypeface(Settings.MAIN_FONT);

        Button newGameButton = (Button) textEntryView
                .findViewById(R.id.btn_new_game);
        newGameButton.setTypeface(Settings.MAIN_FONT);
        newGameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets the default again before cancel, so the cancel listener restarts the game.
                startNewGame = true;
                dialog.cancel();
            }
        });

        Button submitScoreButton = (Button) textEntryView
                .findViewById(R.id.btn_submit_score);
        submitScoreButton.setTypeface(Settings.MAIN_FONT);
        submitScoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared before cancel so the queued cancel listener skips its restart.
                startNewGame = false;
                dialog.cancel();
                // Read by restartIfAfterSubmission on the next onResume, such as when returning
                // from the score screens.
                Settings.AFTER_SUBMISSION = true;
                submitScore();
            }
        });
        // Submit shows only at 100 percent or more, that is, when the score equals or passes the
        // best score; 199 against 200 gives 99 and hides it.
        if (percents < 100) {
            submitScoreButton.setVisibility(View.GONE);
        } else
            submitScoreButton.setVisibility(View.VISIBLE);

        // An outside touch does not close it, but Back does, and that counts as New Game.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Built once in onCreate. showHelp pauses before showing it, and closing it resumes.
     */
    protected Dialog createHelpDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory
                .inflate(R.layout.dialog_help, null);
        final Dialog dialog = new Dialog(this,
                R.style.Dialog_TransparentCustom);
        dialog.setContentView(textEntryView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                resumeGame();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Button okButton = (Button) textEntryView.findViewById(R.id.btn_help_ok);
        okButton.setTypeface(Settings.MAIN_FONT);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // resumeGame runs here and again from the cancel listener; both calls go to the
                // same game thread.
                resumeGame();
                dialog.cancel();
            }
        });
        return dialog;
    }

    /**
     * Built once and opened by Back while the in-game menu is shown. Outside touches are ignored;
     * Back or the remain button cancel it and resume the game.
     */
    protected Dialog createExitDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_exit, null);
        final Dialog dialog = new Dialog(this,
                R.style.Dialog_TransparentCustom);
        dialog.setContentView(textEntryView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                resumeGame();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        TextView textExit = (TextView) textEntryView
                .findViewById(R.id.game_exit_view);
        textExit.setTypeface(Settings.MAIN_FONT);

        Button exitGameBtn = (Button) textEntryView
                .findViewById(R.id.btn_exit_game);
        exitGameBtn.setTypeface(Settings.MAIN_FONT);
        exitGameBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling resumes the game before finish; onDestroy then ends the process.
                dialog.cancel();
                finish();
            }
        });

        Button noBtn = (Button) textEntryView.findViewById(R.id.btn_remain_in_game);
        noBtn.setTypeface(Settings.MAIN_FONT);
        noBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        return dialog;
    }

    /**
     * Passes the clear flag to the view unchanged.
     */
    public void restartGame(boolean clear) {
        gameView.restartGame(clear);
    }

    /**
     * Passes the current mode and leaderboard index 0 as extras to the leaderboard screen.
     */
    private void showTopScores() {
        Intent intent = new Intent(this, LeaderboardsScreenActivity.class);
        intent.putExtra("mode", Settings.currentGameMode);
        intent.putExtra("leaderboard", 0);
        startActivity(intent);
    }

    /**
     * The mode number doubles as the level id: a mode numbered 1 is sent with level 2 and mode 1.
     * The submitted value is the mode's best score, read after updateScoreConstantly is called,
     * and the game is paused.
     */
    private void submitScore() {
        int levelId = Settings.currentGameMode;
        gameView.updateScoreConstantly();
        pauseGame();

        double score_val = gameView.getBestScore(levelId);
        // Registering this activity makes onScoreSubmit open the leaderboards after the
        // submission.
        ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
        Score score = new Score(score_val, null);
        score.setLevel(levelId+1);
        score.setMode(levelId);
        score.setResult(score_val);
        ScoreloopManagerSingleton.get().onGamePlayEnded(score);
    }

    private void showHelp() {
        pauseGame();
        currentDialog = helpDialog;
        showDialog(DIALOG_HELP);
    }

    private void showProfile() {
        pauseGame();
        Intent intent = new Intent(this, ProfileScreenActivity.class);
        startActivity(intent);

    }

    /**
     * Does nothing until the game thread exists. It resumes the thread first and the shake
     * listener second, the reverse of pauseGame.
     */
    private void resumeGame() {
        if (gameView != null && gameView.getGameThread() != null) {
            gameView.getGameThread().resumeGame();
            shakeListener.resume();
        }
    }

    /**
     * Same guard as resumeGame; the shake listener stops before the game thread pauses.
     */
    private void pauseGame() {
        if (gameView != null && gameView.getGameThread() != null) {
            shakeListener.pause();
            gameView.getGameThread().pauseGame();
        }
    }

    /**
     * Tears down and rebuilds the SoundManager singleton. It stops and releases the old one,
     * initialises a new one with the UI handler, hands it to the bubble factory, and restarts the
     * music if it is enabled.
     */
    private void restartSoundManager() {
        SoundManager soundManager = SoundManager.getInstance();
        try {
            if (soundManager != null)
                soundManager.stopAllPlayingSounds();

            SoundManager.release();
            SoundManager.init(this, playGameHandler);
            // Fetched again after init, so the checks below use the new instance.
            soundManager = SoundManager.getInstance();
            setupSoundManager();

            if (soundManager != null && Settings.musicOn) {
                soundManager.playLoopingSound(soundManager.getMusicId());
            }

        } catch (Exception e) {
            // Failures are logged as warnings, with fixed text when the exception has no message.
            if (e.getMessage() == null)
                Log.w(TAG, "e.getMessage() is null");
            else
                Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Exceptions, such as from a missing game thread, are swallowed so the sound restart continues
     * without this link.
     */
    private void setupSoundManager() {
        try {
            gameView.getGameThread().getBubbleFactory().setSoundManager(
                    SoundManager.getInstance());
        } catch (Exception e) {}
    }

    /**
     * The flag is cleared before restarting, so each submission causes one restart.
     */
    private void restartIfAfterSubmission() {
        if (Settings.AFTER_SUBMISSION) {
            Settings.AFTER_SUBMISSION = false;
            restartGame(true);
        }
    }

    // save the game progress
    private void saveProgressBarSettings() {
        // Any failure along the view, thread, factory and progress bar chain is ignored, so
        // callers can invoke this at any time.
        try {
            gameView.getGameThread().getBubbleFactory().getGameProgressBar()
                    .saveToSettings();
        } catch (Exception e) {}
    }

    /**
     * BACK BUTTON CLICK HANDLE: shows the in-game menu, or the exit dialog
     * when the menu is already shown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does nothing while the view is not interactive, or when that check throws; false is
        // then returned without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (!gameView.isInteractive())
                    return false;
            } catch (Exception e) {
                return false;
            }

            // Progress is saved every time Back opens the in-game menu. With the menu already
            // shown, the exit dialog is requested and the key goes no further.
            if (gameView != null && !gameView.isMenuShown()) {
                saveCurProgress();
                saveProgressBarSettings();

                gameView.showMenu();

                return true;
            } else {
                showDialog(DIALOG_EXIT);
                return true;
            }

        }
        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the leaderboards whatever the result; submitResult and err are not inspected.
     */
    @Override
    public void onScoreSubmit(int submitResult, Exception err) {
        showTopScores();
    }

}
