/*
 * One cell of the smiley grid: it computes its dip and pixel position, a touch rectangle and a
 * neighbour list, and it owns the SmileySprite drawn there. Odd rows are shifted half a cell
 * right. Two per-frame animations move the sprite. A swap eases it between the two cells of
 * pathToMove. A fall walks it cell by cell down a longer path with growing speed. Both run only
 * while smiley.moving is set, look up cell positions through the parent BubbleFactory, and re-arm
 * their start flags when finished so the next path starts fresh.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.utils.StatUtils;

import java.util.ArrayList;
import java.util.Random;

public class Bubble {
	
	private ArrayList<Bubble> neighbours;
	
	//<i,j> - indexes of the bubble in the matrix of bubbles
	public int i;
	public int j;
	
	
	public int xPix;
	public int yPix;
	public int sideLengthPixX;
	public int sideLengthPixY;
	public int xDip;
	public int yDip;
	public int sideLengthDipX;
	public int sideLengthDipY;
	public Random rand;
	// how far from the top of screen hexagons are placed
	public static final int SKIP_FROM_TOP_DIP = 22;
	private int skipFromLeftDip;
	private int skipFromLeftPix;
	
	private BubbleFactory parentFactory;
	private Paint blackStrokePaint = new Paint();
	private Paint whiteStrokePaint = new Paint();
	
	public ArrayList<Bubble> lineToRight;
	public ArrayList<Bubble> diagonalToRight;
	public ArrayList<Bubble> diagonalToLeft;

	/**
	 * @param i
	 * @param j
	 * @param rand
	 */
	public Bubble(int i, int j, Random rand, BubbleFactory parentFactory) {
		blackStrokePaint.setStyle(Paint.Style.STROKE);
		blackStrokePaint.setColor(Color.BLACK);
		
		whiteStrokePaint.setStyle(Paint.Style.STROKE);
		whiteStrokePaint.setColor(Color.WHITE);
		this.i = i;
		this.j = j;
		this.rand = rand;
		this.parentFactory = parentFactory;
		
		neighbours = new ArrayList<Bubble>();
		lineToRight = new ArrayList<Bubble>();
		diagonalToRight = new ArrayList<Bubble>();
		diagonalToLeft = new ArrayList<Bubble>();

		final int maxHeightDip = 352;
		final int maxWidthDip = 300;

		// Integer division picks the smaller of the width-based and height-based cell sizes; e.g.
		// 6 columns and 8 rows give min(300/6, 352/8) = min(50, 44) = 44 dip.
		sideLengthDipY = Math.min(maxWidthDip/Settings.COLUMNS, maxHeightDip / Settings.ROWS);
		//A little overlap of the bubbles for aesthetical reasons
		sideLengthDipX = sideLengthDipY + 5;
		//Calculate x and y start position of the bubble
		skipFromLeftDip = 160 - Settings.COLUMNS * sideLengthDipX / 2 - sideLengthDipX / 4;
		// Together with the line above, this centres the grid around x = 160 dip and moves it 6
		// dip left; e.g. 6 columns of width 49 give 160 - 147 - 12 - 6 = -5 dip. Each column then
		// adds j widths, and odd rows add half a width.
		skipFromLeftDip -= 6;
		// x is the column #
		xDip = skipFromLeftDip + (j * sideLengthDipX) + ((i % 2)*sideLengthDipX/2);
		// y is the row # 
		yDip = i * sideLengthDipY + SKIP_FROM_TOP_DIP;
		//Calculate x and y position to Pixel using resolution settings
		sideLengthPixX = StatUtils.dipToPixel_X(this.sideLengthDipX);
		sideLengthPixY = StatUtils.dipToPixel_Y(this.sideLengthDipY);		
		skipFromLeftPix = StatUtils.dipToPixel_X(this.skipFromLeftDip);		
		xPix = StatUtils.dipToPixel_X(this.xDip);
		yPix = StatUtils.dipToPixel_Y(this.yDip);
		
		//Create the smiley
		smiley = new SmileySprite(this);
		
		// The hit box is shifted right and down from the cell's pixel origin, and its bottom
		// reaches 12 dip further instead of 6.
		int offsetX = StatUtils.dipToPixel_X(6f);
		int offsetYTop = StatUtils.dipToPixel_Y(6f);
		int offsetYBottom = StatUtils.dipToPixel_Y(12f);
		
		rectArea = new Rect(xPix + offsetX,
				yPix + offsetYTop,
				xPix+sideLengthPixX - 1 + offsetX,
				yPix + sideLengthPixY - 1 + offsetYBottom);
		
		// RECT_AREA_CENTER_OFFSET is a field initializer, so it already holds its pixel value here
		// even though it is declared further down; each side is pulled in by that amount.
		rectArea.left += this.RECT_AREA_CENTER_OFFSET;
		rectArea.right -= this.RECT_AREA_CENTER_OFFSET;
		rectArea.top += this.RECT_AREA_CENTER_OFFSET;
		rectArea.bottom -= this.RECT_AREA_CENTER_OFFSET;
		
		toDeleteSmiley = false;
		
		// Placeholder line; moveDownAlongPath sets its end points before each segment is used.
		currentLine = new Line(1f, 1f);
	}
	
	public void updateState(long time){
		this.smiley.updateState(time);
	}
	
	public void draw(Canvas c){
		this.smiley.draw(c);
	}
	
	public void updateSwapping(){
		moveAlongInterval();
	}
	
	public void updateFalling(){
		moveDownAlongPath();
	}
	
	
	//FOR MOVING FALLING ALONG A LINE INTERVAL
	private ArrayList<Point> pathToMove;
	private final int RECT_AREA_CENTER_OFFSET = StatUtils.dipToPixel_X(6f);
	
	/**
	 * Falling only advances while this is true; a falling bubble below sets it on the bubble one
	 * row up once it has passed its second path cell.
	 */
	public boolean isAllowedToMove;
	
	private Point startCell;
	private Point endCell;
	
	private PointF movementVector = new PointF();
	private PointF currentVector = new PointF();
	/**
	 * True means the next swap frame must record a new start time; it is set back to true when a
	 * swap finishes.
	 */
	private boolean startedMoving = true;
	private long startTime;
	private long currentTime;
	/**
	 * A swap takes this long from first frame to arrival.
	 */
	private long intervalDurationMs = 300;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	
	/**
	 * Moves the smiley between the two cells of the path during a swap
	 */
	private void moveAlongInterval(){
		// The start time is taken on the first call of each swap, so the timing starts from the
		// first frame rather than from when the path was set.
		if(startedMoving){
			startTime = SystemClock.uptimeMillis();
			startedMoving = false;
		}
		
		// Only a two-cell path moves; with any other path, or while the sprite is not moving, the
		// call does nothing.
		if(pathToMove != null && pathToMove.size() == 2 && smiley.moving){
			Point startCell = pathToMove.get(0);
			Point endCell = pathToMove.get(1);
			
			int startX = this.parentFactory.get(startCell.x, startCell.y).xDip;
			int startY = this.parentFactory.get(startCell.x, startCell.y).yDip;
			int endX = this.parentFactory.get(endCell.x, endCell.y).xDip;
			int endY = this.parentFactory.get(endCell.x, endCell.y).yDip;
			
			movementVector.set(endX - startX, endY - startY);
			currentVector.set(this.smiley.getPosMoving().x - startX,
					this.smiley.getPosMoving().y - startY);
			
			// r is the elapsed fraction of 300 ms, clamped to 1.
			float r = (SystemClock.uptimeMillis() - startTime) / (float) intervalDurationMs;
			if(r > 1){
				r = 1;
			}
			
			// Squaring starts the swap slowly and speeds it up: at 150 ms r = 0.5, so the sprite
			// is a quarter of the way there.
			float currentRatio = r*r; 
			this.smiley.setPosMoving((int)(startX + movementVector.x*currentRatio),
					(int)(startY + movementVector.y*currentRatio));
			// The ratio is exactly 1 only after r has been clamped, that is once the full 300 ms
			// have passed.
			if(currentRatio == 1){
				//THIS STOPS SMILEY FROM MOVING!
				this.smiley.moving = false;
				startedMoving = true;
				this.smiley.resetCoordinates();
			}
		}
	}
	
	private long lastTime;
	private float initialSpeedOnInterval;
	private float acceleration;
	private int currentStartPointIndex;
	private float alpha = 0;
	
	
	

	private Line currentLine;
	
	private Bubble lastBubble = null;
	private Bubble secondBubble = null;
	/**
	 * True means the next falling frame must reset the index, speed and end bubbles for a new
	 * path.
	 */
	private boolean startedMovingAlongPath = true;
	
	public int pos;
	
	


	/**
	 * Each segment between consecutive path cells is traversed with a parameter alpha from 0 to 1.
	 * Alpha grows as v*t + a*t*t/2, with t in seconds since the segment started. The starting
	 * speed v of each segment is raised by the time spent on the previous one, so the fall keeps
	 * accelerating.
	 */
	private void moveDownAlongPath(){
		if(isAllowedToMove){
			if(pathToMove != null && smiley.moving){
				int size = pathToMove.size();
				
				if(startedMovingAlongPath){
					startedMovingAlongPath = false;
					currentStartPointIndex = -1;
					// Starting with alpha at 1 and the index at -1 makes the block below open
					// segment 0 on this same frame.
					alpha = 1;
					lastBubble = this.parentFactory.get(pathToMove.get(size-1).x, pathToMove.get(size-1).y);
					secondBubble = this.parentFactory.get(pathToMove.get(1).x, pathToMove.get(1).y);
					// This is initial speed ->  the higher the value, the faster the falling
					initialSpeedOnInterval = 7;
					lastTime = 0; // no speed carries over from an earlier path
					// This is how fast the speed should increase -> the higher the value, the faster it would 
					// go down!
					acceleration = 8;
				}
				
				
				if(lastBubble != null && secondBubble != null){
				
				// Alpha reaching 1 means the current segment is finished, so the next pair of
				// cells becomes the segment.
				if(alpha >= 1){
					currentStartPointIndex++;
					// Last cell reached: snap onto the final bubble, go back to waiting and reset
					// so the next path starts fresh.
					if(currentStartPointIndex == size-1){
						smiley.moving = false;
						smiley.resetCoordinatesByBubble(lastBubble);
						smiley.setMode(SmileySprite.MODE_WAITING);
						pathToMove = null;
						startedMovingAlongPath = true;
						alpha = 0;

						return;
					}
					startTime = SystemClock.uptimeMillis();
					// This is always 0 here; the real elapsed time is taken again below.
					currentTime = SystemClock.uptimeMillis() - startTime;
					
					// lastTime is in ms, so a previous segment of 133 ms raises the speed from 7
					// to 7 + 133*8/1000, about 8.06 per second.
					initialSpeedOnInterval = initialSpeedOnInterval + lastTime*acceleration/1000f;
					alpha = 0;
					startCell = pathToMove.get(currentStartPointIndex);
					endCell = pathToMove.get(currentStartPointIndex+1);
					
					startX = 0;
					startY = 0;
					endX = this.parentFactory.get(endCell.x, endCell.y).xDip;
					endY = this.parentFactory.get(endCell.x, endCell.y).yDip;
					//A start cell outside the grid: the smiley enters from above the end cell
					if(startCell.x == -1){
						startX = endX + smiley.lengthDip;
						// E.g. a smiley length of 40 dip and an end cell at (100, 200) start the
						// entry at (140, 80).
						startY = endY - smiley.lengthDip*3;
					}else{
						startX = this.parentFactory.get(startCell.x, startCell.y).xDip;
						startY = this.parentFactory.get(startCell.x, startCell.y).yDip;
					}
					
					currentLine.set(startX, startY,
									endX, endY);
				}
				
				
				currentTime = (SystemClock.uptimeMillis() - startTime);
				
				float t = currentTime / 1000f;
				
				// With v = 7 and a = 8 the first segment ends when 7t + 4t^2 = 1, after about
				// 0.133 s; at t = 0.1 s alpha is 0.74.
				alpha = initialSpeedOnInterval*t + acceleration*t*t/2f;
				
				if(alpha > 1){
					alpha = 1;
				}
				
				// Kept so the next segment can add this segment's duration to its starting speed.
				lastTime = currentTime;
				
				this.smiley.setPosMoving((int) (currentLine.getParametricValueX(alpha)),
						(int) (currentLine.getParametricValueY(alpha)));
				
				// This uses this bubble's own i and j, so the bubble one row above starts falling
				// only once this sprite has passed the second path cell. That staggers a column
				// into a chain.
				if((this.smiley.getPosMoving().y >= secondBubble.yDip) && ((i-1)>=0)){
					this.parentFactory.get(i-1, j).isAllowedToMove = true;
				}
			
				}
			}
		}
	}
	
	public ArrayList<Bubble> getNeighbours(){
		return neighbours;
	}
	
	public void addNeighbour(Bubble toAdd){
		// Null input is ignored and duplicates are not checked, so the same bubble can appear
		// twice.
		if(this.neighbours == null || toAdd == null) return;
		
		neighbours.add(toAdd);
	}
	
	public boolean isNeighbour(Bubble bubble){
		if(this.neighbours != null){
			if(!neighbours.isEmpty()){
				return neighbours.contains(bubble);
			}
		}

		// An empty or missing list means no neighbours.
		return false;
	}

	@Override
	public String toString(){
		return "i: "+this.i+ " j: "+this.j;
	}
	
	public void setSelectionState(boolean isSelected){
		if(isSelected){
			smiley.setMode(SmileySprite.MODE_SELECTED);
			// The select sound plays only when the factory has a sound manager.
			if(this.parentFactory.soundManager != null)
				this.parentFactory.soundManager.playShortSound(R.raw.select);
		}else{
			smiley.setMode(SmileySprite.MODE_WAITING);
		}
	}
	
	public int getBubbleType(){
		return this.smiley.getType();
	}
	
	public void setBubbleType(int bubbleType){
		this.smiley.setType(bubbleType);
	}
	
	
	public ArrayList<Point> getPathToMove() {
		return pathToMove;
	}

	public void setPathToMove(ArrayList<Point> pathToMove) {
		this.pathToMove = pathToMove;
	}
	
	//SMILEY!
	private SmileySprite smiley;
	
	public SmileySprite getSmiley() {
		return smiley;
	}
	public void setSmiley(SmileySprite smileyToSet) {
		this.smiley = smileyToSet;
	}
	private static final int radSpeedDip = 1;

	/**
	 * Pixel hit box built and shrunk in the constructor.
	 */
	public Rect rectArea;

	public boolean toDeleteSmiley;
}
