package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;

/**
* Utility class that draws a multidigit number on canvas.
*/
public class NumberDrawer
{
	private BitmapManager bitmapManager;

	// Bitmap Ref to the numbers string. (override upon calling the constructor)
	private int digitsBitmapRef = -1;
	// Dip position where we draw a single digit
	private Point curDigitPos = new Point( 0, 0 );
	// The number that we want to draw.
	private int theNumberToDraw = 0;
	// Maximum number of digits that we can draw
	private final int MAX_DIGIT_COUNT = 10;
	// The array of the frame to draw: Eg: theNumberToDraw = 325 -> digitsToDraw[] = { 5, 2, 3 }
	private int[] digitsToDraw = new int[MAX_DIGIT_COUNT];
	// The number of digits of the number to draw - 1:
	// Eg: theNumberToDraw = 0 ->  lastDigitIndex = 0;
	// Eg: theNumberToDraw = 7 ->  lastDigitIndex = 0;
	// Eg: theNumberToDraw = 33 ->  lastDigitIndex = 1;
	// Eg: theNumberToDraw = 1024 ->  lastDigitIndex = 3;
	private int lastDigitIndex = 0;

	// The width of a digit in the bitmap containing the numbers
	private int digitBitmapWidthDip = 0;

	// The position to draw the number at
	public Point posDip = new Point( 0, 0 );
	// If the bitmap is to be aligned to the right,
	// drawing happens to the left of the posDip;
	// else it happens to the right.
	private boolean alignToRight = false;

	/**
	 * Each digit value is used directly as the frame index in the digits bitmap.
	 */
	public NumberDrawer( int digitsBitmapRef, int digitBitmapWidthDip )
	{
		this.digitsBitmapRef = digitsBitmapRef;
		this.digitBitmapWidthDip = digitBitmapWidthDip;
	}

	public void init( int theNumberToDraw, int xPosDip, int yPosDip, boolean alignToRight )
	{
		// draw does nothing until this has fetched the BitmapManager.
		this.bitmapManager = BitmapManager.getInstance();

		this.theNumberToDraw = theNumberToDraw;
		this.posDip.x = xPosDip;
		this.posDip.y = yPosDip;
		this.alignToRight = alignToRight;
		calculateDigits();
	}

	public void setNumberToDraw( int theNumberToDraw )
	{
		this.theNumberToDraw = theNumberToDraw;
		calculateDigits();
	}

	public void cleanUp()
	{
		this.curDigitPos = null;
		this.digitsToDraw = null;
		this.bitmapManager = null;
	}

	private void calculateDigits()
	{
		int curModulusDivider = 10;
		int curIntegerDivider = 1;

		for (int i = 0; i < MAX_DIGIT_COUNT; i++)
		{
			digitsToDraw[i] = 0;
		}

		// Digits are extracted least significant first. For 325: 325 % 10 / 1 = 5, then 325 % 100
		// / 10 = 2, then 325 % 1000 / 100 = 3. The stop comes when 1000 > 325, giving
		// lastDigitIndex 2.
		for (int cur = 0; cur < MAX_DIGIT_COUNT; cur++)
		{
			digitsToDraw[cur] = ( ( theNumberToDraw % curModulusDivider ) / curIntegerDivider );

			// The strict comparison keeps exact powers of ten intact. For 10 it yields 0, then 1,
			// with lastDigitIndex 1. Only non-negative numbers give valid digits: a negative
			// number stops after one digit that holds a negative remainder.
			if (curModulusDivider > theNumberToDraw)
			{
				lastDigitIndex = cur;
				return;
			}

			curModulusDivider = curModulusDivider * 10;
			curIntegerDivider = curIntegerDivider * 10;
		}
		lastDigitIndex = MAX_DIGIT_COUNT - 1;
	}

	public void draw( Canvas c )
	{
		if (bitmapManager != null)
		{
			if (alignToRight)
			{
				curDigitPos.y = posDip.y;
				for (int curDigit = lastDigitIndex; curDigit >= 0; curDigit--)
				{
					// Digit k goes k+1 widths left of posDip, so the units digit ends at posDip.x.
					// For 325 at x=200 with width 20, the digits land at 140, 160 and 180.
					curDigitPos.x = posDip.x - digitBitmapWidthDip * ( curDigit + 1 );
					bitmapManager.drawBitmapFrame( c, digitsBitmapRef, digitsToDraw[curDigit], curDigitPos );
				}
			}
			else
			{
				curDigitPos.y = posDip.y;
				for (int curDigit = lastDigitIndex; curDigit >= 0; curDigit--)
				{
					// The most significant digit starts at posDip.x. For 325 at x=0 with width 20,
					// the digits land at 0, 20 and 40.
					curDigitPos.x = posDip.x + digitBitmapWidthDip * ( lastDigitIndex - curDigit );
					bitmapManager.drawBitmapFrame( c, digitsBitmapRef, digitsToDraw[curDigit], curDigitPos );
				}
			}
		}
	}
}
