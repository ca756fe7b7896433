/*
 * Keeps a level progress bar that fills as units are added and drains toward zero, with separate
 * unit counts for the skill and time attack modes and a full bar in freestyle. addProgressUnits
 * updates and clamps the count for the mode in Settings.currentGameMode, levels up through
 * GameLevel and adds a shake when it overflows, then rebuilds the source and destination
 * rectangles that draw uses to crop the fill bitmap. Positive gains start a short blink that
 * alternates the normal and glow fill. Counts are saved to and restored from static Settings
 * fields, and the static ratio fields are rewritten from the level at each level change.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.GameLevel;
import com.nordano.smileypops.lib.logic.GameMode;
import com.nordano.utils.StatUtils;

public class GameProgressBar
{

    /**
     * The constructor, reset and every level-up set a mode's count to half of this.
     */
    public static int MAX_UNITS_IN_PROGRESS_BAR = 3000;

    // The number of units gained per second
    public static int SECOND_TO_UNITS_RATIO = 100;

    // The number of progress units gained per each rotation
    public static int ROTATION_TO_UNITS_RATIO = 100;

    // The number of progress units gained on each popped point
    public static float POINT_TO_UNIT_RATIO = 3;

    // The current game level
    private GameLevel gameLevel;

    // The number of units currently in the bar, per game mode
    private int currentNumberOfUnitsLeftSkilledMode;
    private int currentNumberOfUnitsLeftTimeAttackMode;
    /**
     * Fraction of the fill width to draw, from 0 to 1; updateState turns it into rectangles.
     */
    private float currentRatio;

    private ShakeView shakeViewReference;

    private BitmapManager bitmapManager;

    private final int progressBarBgRef = R.drawable.progressbar_bg_hdpi;
    private final int progressBarFillRef = R.drawable.progressbar_fill_hdpi;
    private final int progressBarBgBlinkRef = R.drawable.progressbar_bg_hdpi_glow;
    private final int progressBarFillBlinkRef = R.drawable.progressbar_fill_hdpi_glow;
    private final Point progressBarBgPosDip = new Point(25, 393);
    private final Point progressBarFillPosDip = new Point(25, 393);
    /**
     * progressBarFillLengthDip is used as the vertical size of the fill rectangles and
     * progressBarFillWidthDip as the full horizontal size.
     */
    private final int progressBarFillLengthDip = 14;
    private final int progressBarFillWidthDip = 282;
    // The rectangle to draw the progress.
    private Rect pbDestRectPix = new Rect();
    // The rectangle to take data from the bitmap containing the progress.
    private Rect pbSrcRectPix = new Rect();
    // If the blinking mode is activated
    private boolean blinkingMode = false;
    // Blink during this many ms.
    private long blinkDurationMs = 500;
    // Blink timing
    private long blinkStartTime;
    private long blinkCurrentTime;


    /**
     * A null gameLevel leaves the static ratios unchanged, but an overflow in computeCorrectRatio
     * needs a non-null one.
     */
    public GameProgressBar( GameLevel gameLevel )
    {
        bitmapManager = BitmapManager.getInstance();

        this.gameLevel = gameLevel;
        this.currentNumberOfUnitsLeftSkilledMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
        this.currentNumberOfUnitsLeftTimeAttackMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
        currentRatio = 1f / 2f;

        setLevelValues();

        // Builds the rectangles for the half-full bar so draw has valid bounds before any units
        // arrive.
        updateState();
    }

    public void reset()
    {
        this.currentNumberOfUnitsLeftSkilledMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
        this.currentNumberOfUnitsLeftTimeAttackMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
        currentRatio = 1f / 2f;

        setLevelValues();

        updateState();
        // Unlike the constructor, reset writes the halved count back to Settings, but only for the
        // current mode's field.
        saveToSettings();
    }

    /**
     * Overwrites the public static ratios, so every instance and any code reading them sees the
     * latest level's values.
     */
    private void setLevelValues()
    {
        if (gameLevel != null)
        {
            SECOND_TO_UNITS_RATIO = gameLevel.getSecond_to_units_ratio();
            ROTATION_TO_UNITS_RATIO = gameLevel.getRotation_to_units_ratio();
            POINT_TO_UNIT_RATIO = gameLevel.getPoint_to_unit_ratio();
        }
    }

    /**
     * Negative units drain the bar; only a positive amount starts the blink, and zero just
     * recomputes.
     */
    public void addProgressUnits( int units )
    {
        computeCorrectRatio( units );
        updateState();

        if (units > 0)
        {
            // startBlinking ignores calls while a blink is running, so rapid gains do not lengthen
            // it.
            startBlinking();
        }

    }

    private void incrementShakes( int increment )
    {
        if (this.shakeViewReference != null)
        {
            shakeViewReference.addShakes( increment );
            shakeViewReference.saveShakesToSettings();
        }
    }

    /**
     * Only the current mode's count changes; freestyle forces the ratio to 1 without touching the
     * counts, and any other mode leaves everything as it was.
     */
    private void computeCorrectRatio( int units )
    {
        if (Settings.currentGameMode == GameMode.SKILL_BASED)
        {
            currentNumberOfUnitsLeftSkilledMode += units;
            // Draining clamps at 0, which isEmpty then reports as empty.
            if (currentNumberOfUnitsLeftSkilledMode < 0)
                currentNumberOfUnitsLeftSkilledMode = 0;
            // Example: 2950 plus 100 is 3050, over 3000, so the count drops to 1500, the level
            // rises, the ratios reload, one shake is added and the ratio becomes 0.5; exactly 3000
            // stays and gives ratio 1.
            if (currentNumberOfUnitsLeftSkilledMode > MAX_UNITS_IN_PROGRESS_BAR)
            {
                currentNumberOfUnitsLeftSkilledMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
                gameLevel.incrementLevel();
                setLevelValues();
                incrementShakes( 1 );
            }
            // Float division, so 1500 / 3000 gives 0.5.
            currentRatio = ( (float) currentNumberOfUnitsLeftSkilledMode) / MAX_UNITS_IN_PROGRESS_BAR;
        }
        else if (Settings.currentGameMode == GameMode.TIME_BASED)
        {
            // Same steps as the skill branch, applied to the time attack count.
            currentNumberOfUnitsLeftTimeAttackMode += units;
            if (currentNumberOfUnitsLeftTimeAttackMode < 0)
                currentNumberOfUnitsLeftTimeAttackMode = 0;
            if (currentNumberOfUnitsLeftTimeAttackMode > MAX_UNITS_IN_PROGRESS_BAR)
            {
                currentNumberOfUnitsLeftTimeAttackMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
                gameLevel.incrementLevel();
                setLevelValues();
                incrementShakes( 1 );
            }
            currentRatio = ( (float) currentNumberOfUnitsLeftTimeAttackMode) / MAX_UNITS_IN_PROGRESS_BAR;
        }
        else if (Settings.currentGameMode == GameMode.FREESTYLE)
        {
            currentRatio = 1f;
        }
    }

    private void updateState()
    {
        // Truncated to whole dip: ratio 0.5 gives 141 of the 282 dip.
        int correctWidthDip = (int) ( currentRatio * progressBarFillWidthDip );
        // The crop starts at the bitmap's left edge, so a partial bar shows the left part of the
        // fill bitmap.
        pbSrcRectPix.set(
        // All destination functions accept pixel values so we need conversion
                0,
                0,
                StatUtils.dipToPixel_X( correctWidthDip ),
                StatUtils.dipToPixel_Y( progressBarFillLengthDip ) );
        pbDestRectPix.set( StatUtils.dipToPixel_X( progressBarFillPosDip.x ),
                StatUtils.dipToPixel_Y( progressBarFillPosDip.y ),
                StatUtils.dipToPixel_X( progressBarFillPosDip.x + correctWidthDip ),
                StatUtils.dipToPixel_Y( progressBarFillPosDip.y + progressBarFillLengthDip ) );
    }

    public void startBlinking()
    {
        if (!blinkingMode)
        {
            // Uses the uptime clock that draw also reads, so the elapsed blink time compares like
            // with like.
            this.blinkStartTime = SystemClock.uptimeMillis();
            blinkingMode = true;
        }
    }

    /**
     * The blink ends in draw: the first call more than 500 ms after the start clears blinkingMode.
     * Within that window each 100 ms period shows the normal fill for 50 ms, then the glow fill;
     * 130 ms in gives 30, normal, and 170 gives 70, glow.
     */
    public void draw( Canvas c, Paint textPaint )
    {
        // Freestyle shows no bar at all, although its ratio is 1.
        if (Settings.currentGameMode == GameMode.FREESTYLE)
            return;
        if (blinkingMode)
        {
            if (bitmapManager != null)
            {
                blinkCurrentTime = SystemClock.uptimeMillis();
                long diff = blinkCurrentTime - blinkStartTime;
                if (diff > blinkDurationMs)
                {
                    blinkingMode = false;
                    drawProgress( c );
                }
                else
                {
                    if (diff % 100 < 50)
                    {
                        drawProgress( c );
                    }
                    else
                    {
                        drawProgressBlink( c );
                    }
                }
            }
        }
        else
        {
            if (bitmapManager != null)
                drawProgress( c );
        }
    }

    private void drawProgress( Canvas c )
    {
        bitmapManager.drawBitmap( c, progressBarBgRef, progressBarBgPosDip.x, progressBarBgPosDip.y );
        bitmapManager.drawBitmap( c, progressBarFillRef, pbSrcRectPix, pbDestRectPix );
    }

    private void drawProgressBlink( Canvas c )
    {
        // Only the fill switches to the glow bitmap; the background stays the normal one.
        bitmapManager.drawBitmap( c, progressBarBgRef, progressBarBgPosDip.x, progressBarBgPosDip.y );
        bitmapManager.drawBitmap( c, progressBarFillBlinkRef, pbSrcRectPix, pbDestRectPix );
    }

    /**
     * True at zero in skill or time attack mode; freestyle and any other mode never count as
     * empty.
     */
    public boolean isEmpty()
    {
        if (Settings.currentGameMode == GameMode.SKILL_BASED)
            return currentNumberOfUnitsLeftSkilledMode <= 0;
        else if (Settings.currentGameMode == GameMode.TIME_BASED)
            return currentNumberOfUnitsLeftTimeAttackMode <= 0;
        else if (Settings.currentGameMode == GameMode.FREESTYLE)
            return false;
        return false;
    }

    public void zeroRatio()
    {
        // Rectangles are not rebuilt here, and computeCorrectRatio in skill, time attack or
        // freestyle mode replaces this value before updateState next runs.
        currentRatio = 0;
    }

    /**
     * Writes only the current mode's count; freestyle writes nothing.
     */
    public void saveToSettings()
    {
        if (Settings.currentGameMode == GameMode.SKILL_BASED)
            Settings.numberOfUnitsLeftSkilledMode = currentNumberOfUnitsLeftSkilledMode;
        else if (Settings.currentGameMode == GameMode.TIME_BASED)
            Settings.numberOfUnitsLeftTimeAttackMode = currentNumberOfUnitsLeftTimeAttackMode;
    }

    /**
     * Loads both counts, then a zero-unit recompute derives the current mode's ratio; a restored
     * count above 3000 triggers a level-up here.
     */
    public void restoreFromSettings()
    {
        currentNumberOfUnitsLeftSkilledMode = Settings.numberOfUnitsLeftSkilledMode;
        currentNumberOfUnitsLeftTimeAttackMode = Settings.numberOfUnitsLeftTimeAttackMode;

        computeCorrectRatio( 0 );
        updateState();
    }

    public ShakeView getShakeViewReference()
    {
        return shakeViewReference;
    }

    /**
     * With no reference set, level-ups still happen but no shakes are added.
     */
    public void setShakeViewReference( ShakeView shakeViewReference )
    {
        this.shakeViewReference = shakeViewReference;
    }

}
