package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.UserInputEvent;
import com.nordano.utils.StatUtils;

import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;

public class TouchTrailDrawer {
	
	private Paint paint = new Paint();
	//Default value for the maximum length of the trail. If the length exceeds this value, the oldest point is deleted
	private final int MAX_QUEUED_POINTS_COUNT = 30;
	//A queue of touched points. 
	private LinkedBlockingQueue<TimedPoint> pointsQueue = null;
	//A stack of points that were removed from the queue. This is a buffer from which points are received when needed
	private Stack<TimedPoint> pointsBuffer = null;
	private long curGameTime = 0;
	//A point disappears from screen in this amount of ms
	private final long MAX_POINT_TIME_ON_SCREEN_MS = 1000;
	
	Path pathToDraw = null;
	
	public TouchTrailDrawer(){
		//Initialize a buffer of points that are reused to save time
		
		pointsQueue = new LinkedBlockingQueue<TimedPoint>(80);
		pointsBuffer = new Stack<TimedPoint>();
		this.pathToDraw = new Path();
		paint.setColor(Color.rgb(234,167,55));
		paint.setAlpha(200);
		paint.setStrokeWidth(StatUtils.dipToPixel_X(20f));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		
		// Pre-filled with twice the trail length, 60 points, so touches reuse points instead of
		// allocating.
		for(int i=0; i < MAX_QUEUED_POINTS_COUNT*2; i++){
			pointsBuffer.push(new TimedPoint(0, 0, 0));
		}
	}
	
	/**
	 * Any exception in the trail methods ends here. The trail is dropped and starts again from the
	 * next touch.
	 */
	public synchronized void reset(){
		if(pointsQueue != null){
		try{
			pointsQueue.clear();
		}catch(Exception e){
		}
		}
	}
	
	private void calculatePathToDraw(){
		pathToDraw.reset();
		
		Iterator<TimedPoint> itr = pointsQueue.iterator();
		if(itr.hasNext()){
			TimedPoint p = itr.next();
			
			pathToDraw.moveTo(p.point.x, p.point.y);
			TimedPoint nextPoint = null;
			while(itr.hasNext()){
				nextPoint = itr.next();
				pathToDraw.lineTo(nextPoint.point.x, nextPoint.point.y);
			}
		}
		
		
	}
	
	public void processTouchEvent(UserInputEvent inputEvent){
		if(Settings.SHOW_TRAIL){
		try{
			// Only actions 3 and 4 add a point to the trail.
			if(inputEvent.action == 3 || inputEvent.action == 4){
				TimedPoint p = null;
				
				// Points dropped by reset() never return to the buffer, so it grows by 30 new
				// points whenever it runs dry.
				if(pointsBuffer.isEmpty()){
					increasePointsBuffer();
				}
				
				
				p = pointsBuffer.pop();
				p.point.x = inputEvent.x;
				p.point.y = inputEvent.y;
				// Stamped with the time of the last updateState call, not the moment of the touch.
				p.time = curGameTime;
				
				if(pointsQueue != null){
					// Keeps the trail at no more than 30 points. The evicted oldest point goes
					// back to the buffer for reuse.
					if(pointsQueue.size() >= MAX_QUEUED_POINTS_COUNT){
						//delete the oldest point and return it to the buffer
						TimedPoint pToDelete = pointsQueue.poll();
						pointsBuffer.push(pToDelete);
					}
				}
				pointsQueue.offer(p);
			}
		}catch(Exception e){
			reset();
		}
		}
	}

	public void updateState(long time){
		if(Settings.SHOW_TRAIL){
		try{
			curGameTime = time;
			TimedPoint p = pointsQueue.peek();
				
			if(p == null){
				// With no points the path is reset to empty and nothing is drawn.
				calculatePathToDraw();
				return;
			}
				boolean exitLoop = false;
				// Points are appended in age order, so removal stops at the first point younger
				// than 1000 ms.
				while(p != null && !exitLoop){
					if(time-p.time >= MAX_POINT_TIME_ON_SCREEN_MS){
				    	pointsQueue.poll();
				    	
				    	pointsBuffer.push(p);
				    	
				    	p = pointsQueue.peek();
				    }else{
				    	exitLoop = true;
				    }
				    
				}
				calculatePathToDraw();
		}catch(Exception e){
			reset();
		}
		}
	}
	
	public void draw(Canvas c){		
		if(Settings.SHOW_TRAIL){
		try{
			c.drawPath(pathToDraw, paint);
		}catch(Exception e){
			reset();
		}
		}
	}
	
	private void increasePointsBuffer(){
		for(int i=0; i < MAX_QUEUED_POINTS_COUNT; i++){
			pointsBuffer.push(new TimedPoint(0, 0, 0));
		}
	}
	
	private class TimedPoint{
		private Point point = new Point(0,0);
		private long time = 0;
		
		public TimedPoint(int x, int y, long time){
			this.point.x = x;
			this.point.y = y;
			this.time = time;
		}
	}
}
