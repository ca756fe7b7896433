/*
 * Runs the game loop on its own thread. run() first shows a splash image while sound, vibration,
 * bitmaps and game objects are set up, then repeats input handling, state updates and drawing
 * until runFlag is cleared or the surface view is garbage collected. The UI thread hands events in
 * through feedInput, and the loop drains them at the start of each frame, routing touches either
 * to the main menu or to the BubbleFactory board. The render methods lock the canvas and run()
 * posts it, so locking and posting are split across methods. One Score object per game mode lives
 * as long as the thread, and curScore points at the one for the current mode.
 */
package com.nordano.smileypops.lib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.nordano.smileypops.lib.graphics.Background;
import com.nordano.smileypops.lib.graphics.BackgroundSprites;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.ShakeView;
import com.nordano.smileypops.lib.graphics.TouchTrailDrawer;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.smileypops.lib.logic.GameMode;
import com.nordano.smileypops.lib.logic.Score;
import com.nordano.utils.SoundManager;
import com.nordano.utils.VibratorManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The thread is controlled from outside through setRunning, pauseGame and resumeGame, which only
 * flip the volatile flags that the run loop polls.
 */
public class BubbleSmileysThread extends Thread {
	
    /** Handle to the surface manager object we interact with */
    private WeakReference<BubbleSmileysSurfaceView> gameView;
    
    /**
     * Volatile because it is written by other threads through setRunning and read on every loop
     * pass of this thread.
     */
    private volatile boolean runFlag = false;

    // Are we paused?
    private volatile boolean pauseFlag = false;
    
    /**
     * Minimum splash duration in milliseconds, counted from the start of initGame, so loading time
     * is included: if loading takes 300 ms, about 700 ms more is waited in 100 ms steps.
     */
    protected int splashTime = 1000;
    
    
    private SmileyPopsActivity smileyContext;
    
    private Handler mainThreadHandler;
    
    /** Queue for key events from UI thread as it's received on the queue */
    private final int THREAD_INPUT_QUEUE_SIZE = 20;
    /**
     * Holds at most 20 pending events. An event that finds the queue full is dropped.
     */
    private ArrayBlockingQueue<UserInputEvent> threadUserInputQueue 
    	= new ArrayBlockingQueue<UserInputEvent>(THREAD_INPUT_QUEUE_SIZE);
    /**
     * Guards the queue in both feedInput and processInput; holding it across isEmpty and take
     * means take never blocks, since no one else can remove an event in between.
     */
    private final Object threadUserInputQueueMutex = new Object();
    

    
    /**
     * Set only at the end of initGame, after all game objects exist; processTouchEvent ignores
     * touches until then.
     */
    private boolean isGameInitialised = false;
    
    // scores
    private Score curScore = null;
    /**
     * Each per-mode score object is kept across resets, so switching modes preserves each mode's
     * values while curScore is repointed by getScoreByMode.
     */
    private Score scoreSkilledMode = null;     // score in skilled mode
    private Score scoreTimedMode = null;       // score in timed mode
    private Score scoreFreestyleMode = null;   // score in freestyle mode
    
    private Paint paint;
    
    private TouchTrailDrawer touchDrawer = null;
    
    /**
     * The same handler is later given to SoundManager, BubbleFactory and the menu, so they can
     * post to the thread that created this one.
     */
    public BubbleSmileysThread(BubbleSmileysSurfaceView gameView, Handler parentThreadHandler) {
        // get handles to some important objects
        this.gameView = new WeakReference<BubbleSmileysSurfaceView>(gameView);
        
        paint = new Paint();
        menu = new MainMenu();
        
        scoreSkilledMode = new Score();
        scoreTimedMode = new Score();
        scoreFreestyleMode = new Score();
        
        mainThreadHandler = parentThreadHandler; 
    }
    
    public boolean isGameInitialised(){
    	return isGameInitialised;
    }
    
    /**
     * setRunning(false) both stops the loop and marks it paused; setRunning(true) clears the pause
     * flag too.
     */
    public void setRunning(boolean run) {
        runFlag = run;
        pauseFlag = !run;
    }
    
    /**
     * Sets the flag before stopping the timer and the looping sounds; the run loop also stops the
     * timer each pass while paused.
     */
    public void pauseGame(){
    	pauseFlag = true;
    	
        if(bubbleFactory!=null)
        	bubbleFactory.pauseTimeAttackTimer();
        // stop playing background music
        SoundManager sm = SoundManager.getInstance();
        if(sm!=null)
        	sm.pauseLoopingSounds();
    }
    
    public void resumeGame(){
    	pauseFlag = false;
        // resume playing background music
        SoundManager sm = SoundManager.getInstance();
        if(sm!=null)
        	sm.playLoopingSound(sm.getMusicId());
    }
    
    public boolean isRunning(){
    	return runFlag;
    }
    
    public boolean isPaused(){
    	return pauseFlag;
    }

    
    /**
     * Its visible flag decides on each frame whether updateGame runs the board or only draws the
     * menu, and where touches are routed.
     */
    private MainMenu menu;
    
    /**
     * Recorded on each touch-down and passed along with the later move and up events, so the board
     * can compare the current point with where the gesture began.
     */
    private int lastTouchDownPointX;
    private int lastTouchDownPointY;
    
    
    protected BitmapManager bitmapManager;
    
    protected Background background;
    
    
    private BubbleFactory bubbleFactory;
    
    /**
     * initGame runs once before the loop, so the splash and all loading happen on this thread and
     * the first frame already has every game object.
     */
    @Override
    public void run() {
    	initGame();
        while (runFlag) {
            // freeze when game is paused
            if(pauseFlag == true){
            	// Stopped here, on this thread, so no frame in flight can undo it.
            	if(bubbleFactory != null) bubbleFactory.pauseTimeAttackTimer();
            	try {
					// While paused the loop only polls every 100 ms and skips input, updates and
					// drawing, so queued events wait until it resumes.
					sleep(100);
					if(!runFlag) break; // otherwise can be blocked here
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt while paused ends the loop for good.
					runFlag = false;
				}
            	continue;
            }
                
            Canvas c = null;
            try {
            	// do the update of game objects state
            try{
                // The short sleep gives up the CPU between frames; an interrupt here is ignored
                // and the frame goes ahead.
                Thread.sleep(5);
			} catch (InterruptedException e) { }
            		long globalTime = SystemClock.uptimeMillis();
                // Returns the canvas locked by the render method, or null when nothing was locked.
                c = updateGame(globalTime);
            }
        finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                BubbleSmileysSurfaceView view = gameView.get();
                // A cleared reference means the view is gone, so the thread finishes after this
                // pass.
                if (view == null) {
                    runFlag = false;
                }
                else if (c != null) {
                    // Posts only a canvas that was actually locked; the finally block makes sure a
                    // locked canvas is posted even if updating or drawing throws.
                    view.getHolder().unlockCanvasAndPost(c);
                }
            }   
        }
    }
    

    private void initGame(){
    	long startTime = SystemClock.uptimeMillis();
    	BubbleSmileysSurfaceView view = gameView.get();
        if (view != null) {
            SurfaceHolder surfaceHolder = view.getHolder();
            // lock the surface until we're done bliting
            Canvas c = surfaceHolder.lockCanvas(null);
            Resources resources = view.getResources();
            Bitmap bitmap;
            
            // Synchronizes on the holder, the same lock the render methods take while drawing.
            synchronized (surfaceHolder) {
                // don't release surface until finished processing splash screen
                // load splash image as a Bitmap instead of a Drawable!
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.splash);
                if(c != null){
	                if(bitmap!=null && !bitmap.isRecycled())
	                	c.drawBitmap(bitmap, 0, 0, null);
	                else   //in case bitmap was recycled
	                	Log.i(SmileyPopsActivity.TAG, "error: drawing recycled splash bitmap");
                }
            }
            
            if(c!=null)
            	view.getHolder().unlockCanvasAndPost(c);
            
        	// Runs before initGameObjects, which fetches BitmapManager.getInstance(); SoundManager
        	// gets the UI handler so it can post back to that thread.
        	BitmapManager.init(view);
        	if(smileyContext==null)
        		smileyContext = (SmileyPopsActivity) view.getContext();
        	SoundManager.init(smileyContext, mainThreadHandler);
        	VibratorManager.init(smileyContext);
        	initGameObjects();
        	long curTime = startTime;
        	// Waits out whatever is left of splashTime after loading; if loading already took
        	// longer, the loop body never runs.
        	while(splashTime + startTime > curTime)
        	{
        		try {
        			Thread.sleep(100);
					curTime = SystemClock.uptimeMillis();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		
        	}
        	// Recycled only after the waiting period, because the splash stays on screen until the
        	// first game frame replaces it.
        	if(bitmap!=null && !bitmap.isRecycled()) // recycle it
        		bitmap.recycle();
            
            // Music starts here only when the setting allows it.
            if(Settings.musicOn){
            	SoundManager sm = SoundManager.getInstance();
                if(sm!=null)
                	sm.playLoopingSound(sm.getMusicId());
            }
            
            isGameInitialised = true;
            
        }
       
    }
    
    /**
     * Drains input first so touches affect this frame's update; the returned canvas is still
     * locked and must be posted by the caller.
     */
    private Canvas updateGame(long startTime){
    	// update state of game objects
    	Canvas c = null;
    	
    	processInput();
    	if(!menu.visible)
    	{
	    	updateGameObjectsState(startTime);
	       
	    	// draw background, bubbles, progress bar, special effects
	    	c = renderGameGraphics();
    	}
        else  // draw main menu
        {
        	// Pausing the timer on each menu frame keeps the timed mode's clock from running while
        	// the menu is shown; this needs bubbleFactory, which initGameObjects creates.
        	bubbleFactory.pauseTimeAttackTimer();
        	c = renderMenuGraphics();
        }
        return c;
    }
    
    /**
     * Assumes initGameObjects has run, since every object here is used without a null check.
     */
    private void updateGameObjectsState(long time)
    {
        // Update smileys state
        bubbleFactory.updateState(time);
        
    	bgSprites.updateState(time);

        curScore.updateState();
        background.updateState();
        
        touchDrawer.updateState(time);
    }
    
    /**
     * Draw order sets the layering: first background layer, bubbles, second background layer,
     * sprites, progress bar, score, shake counter, touch trail, level text, then the shake
     * animation on top.
     */
    private Canvas renderGameGraphics() {
        //Lock the canvas.
        Canvas c = null;
        
        BubbleSmileysSurfaceView view = gameView.get();
        if (view != null) {
	        SurfaceHolder surfaceHolder = view.getHolder();
	        c = surfaceHolder.lockCanvas();
	        // Returns without posting when the surface cannot be locked, and run() then skips
	        // unlockCanvasAndPost.
	        if (c == null) return null;
	      
	        synchronized (surfaceHolder) {
	            // Draw backgrounds
	            if( background != null )
	            	background.drawFirstLayer(c);
	    
	            if( bubbleFactory != null )
	            	bubbleFactory.draw(c, paint);
	            
	            if( background != null )
	            	background.drawSecondLayer(c);
	            
	            // draw background sprites
	            if( bgSprites != null )
	            	bgSprites.draw(c);
	    
	            if( bubbleFactory != null )
	            	bubbleFactory.drawProgressBar(c, paint);
	            
	            curScore.draw(c);
	            shakeView.draw(c);
	            
	            // draw touch effects
	            touchDrawer.draw(c);
	    
	            if( bubbleFactory != null )
	            	bubbleFactory.drawGameLevel(c, paint);
	            
	            // draw shake it achievement on top of everything
	            if( bubbleFactory != null )
	            	bubbleFactory.drawShakeItAnimation(c);
	            
	        }
      }
        return c;
    }
    
    /**
     * Draws only the menu; the board is not updated while the menu is visible.
     */
    private Canvas renderMenuGraphics()
    {
    	Canvas c = null;
    	BubbleSmileysSurfaceView view = gameView.get();
        if (view != null) {
	        SurfaceHolder surfaceHolder = view.getHolder();
	        c = surfaceHolder.lockCanvas();
	        if (c == null) return null;
	        
	        synchronized (surfaceHolder) {
	        	menu.draw(c);
	        	
	        }
    	}
        return c;
    }
    
    private BackgroundSprites bgSprites;
    
    private ShakeView shakeView;
    
    /* Initialize all game objects */
    public void initGameObjects()
    {
        // Builds the game objects for Settings.currentGameMode; the score must be chosen before
        // BubbleFactory is constructed, because the factory receives it.
        bitmapManager = BitmapManager.getInstance();
        background = new Background();
        background.init();
        menu.init();
        bgSprites = new BackgroundSprites();
        
        // Freestyle always starts from zero; the other modes call init on their score object
        // instead.
        curScore = getScoreByMode(Settings.currentGameMode);
        if(Settings.currentGameMode == GameMode.FREESTYLE)
        	curScore.resetScore();
        else
        	curScore.init();
        shakeView = new ShakeView(false);
        
        touchDrawer = new TouchTrailDrawer();
        bubbleFactory = new BubbleFactory(mainThreadHandler, gameView.get(), curScore, true);
        // Both the startup path and resetGameObjects give the progress bar the current ShakeView,
        // so it always refers to the one that gets drawn.
        bubbleFactory.getGameProgressBar().setShakeViewReference(shakeView);
        bubbleFactory.getGameProgressBar().restoreFromSettings();
        menu.setBubbleFactory(bubbleFactory);
        menu.setPlaygameHandler(mainThreadHandler);
        
        // If the menu is already showing at startup, the new factory is switched into menu mode at
        // once.
        if(menu.visible)
        	bubbleFactory.showMenuMode();
        
    }
    
    public void resetGameObjects(boolean show_menu){
    	// pauseGame sets pauseFlag, so the loop idles until resumeGame at the end clears it, and
    	// stops the old factory's timer before that factory is replaced.
    	pauseGame();
    	curScore = getScoreByMode(Settings.currentGameMode);
    	// With show_menu true the factory, and the ShakeView below, are built with the opposite
    	// and the same flag respectively; the score is then cleared rather than restored.
    	bubbleFactory = new BubbleFactory(mainThreadHandler, gameView.get(), curScore, !show_menu);
    	
    	shakeView = new ShakeView(show_menu);
    	// The trail drawer is reused when present, so only its state is cleared.
    	if(touchDrawer==null)
    		touchDrawer = new TouchTrailDrawer();
    	else
    		touchDrawer.reset();
    	
    	if(show_menu)
    	{
    		curScore.resetScore();
    	}
    	else
    	{
    		// Only when returning to play is the board restored from settings; freestyle again
    		// starts from zero.
    		if(Settings.currentGameMode == GameMode.FREESTYLE)
            	curScore.resetScore();
            else
            	curScore.init(); // restore score depending on mode
    		// restore board
    		bubbleFactory.getGameProgressBar().restoreFromSettings();
    	}
    	
    	bubbleFactory.getGameProgressBar().setShakeViewReference(shakeView);
    	menu.setBubbleFactory(bubbleFactory);
    	
        resumeGame();
        // The menu mode is always hidden at the end, whatever show_menu was.
        bubbleFactory.hideMenuMode();
    }
    
    /**
     * This one is for UI thread, feeds the input queue
     * Receive key presses, touches from GUI thread
     * 
     * @param inputEvent
     */
    public void feedInput(UserInputEvent inputEvent) {
        // place on end of this thread's message queue
    	synchronized(threadUserInputQueueMutex){
    		// Called from the UI thread; offer never blocks, and an event that does not fit is
    		// returned to its pool at once instead of being queued.
    		if(!threadUserInputQueue.offer(inputEvent))
    			inputEvent.returnToPool();
    	}
    }
    
    /**
     * This one is for Game thread
     * Game specific, to take raw input from above catches and process it
     */    
    private void processInput() {
    	// Runs on the game thread once per unpaused frame and empties the whole queue; every taken
    	// event goes back to the pool after it is handled.
    	synchronized(threadUserInputQueueMutex){
	    	// Process all incoming events in this thread queue
	    	while(!threadUserInputQueue.isEmpty()){
	    		try {
					UserInputEvent inputEvent = threadUserInputQueue.take();
					if(inputEvent.eventType == 1) // key event
					{
						processKeyEvent(inputEvent);
					}
					else
						if(inputEvent.eventType == 2) // touch event
						{
							processTouchEvent(inputEvent);
						}
					
					inputEvent.returnToPool(); // return to events pool
				} catch (InterruptedException e) {
					Log.e(SmileyPopsActivity.TAG, e.getMessage(), e);
				}
	    	}
    	}
	}
	    
    private void processKeyEvent(UserInputEvent inputEvent){
    	
    }

    private void processTouchEvent(UserInputEvent inputEvent){
    	// Drops touches that arrive before initGame has finished, because the board and menu may
    	// not be ready.
    	if(!isGameInitialised) return;
    	// process touch event, i.e. drag smileys
    	int touchEvent = inputEvent.action;
    	int xPix = inputEvent.x;
    	int yPix = inputEvent.y;
    	
    	// actions: 3 - down, 4 - move, 5 - up
    	if(menu.visible)
    	{
    		// In the menu, a down event becomes a tap and an up event a tapUp; moves are ignored.
    		if(inputEvent.action == 3){
    			menu.tap(xPix, yPix);
    		}
	        else if(inputEvent.action != 4){
	            if(inputEvent.action == 5)
	            {
	            	menu.tapUp(xPix, yPix);
	            }
	        }
    	}
    	else
    	{
	    	if(touchEvent == 5)
	    	{
	    		// A release only counts as a board touch in the INTERACTIVE state; any swap in
	    		// progress is cleared first, then the release point is paired with the down point,
	    		// e.g. down at (100,200) and up at (160,200) gives processTouch(160,200,100,200).
	    		if(bubbleFactory != null && bubbleFactory.getCurrentState() ==  BubbleFactory.BoardState.INTERACTIVE){
	        		if (bubbleFactory.isDragging()){
	        			bubbleFactory.resetTripleToSwap();
	        		}
	        		
	        		bubbleFactory.processTouch(xPix, yPix, lastTouchDownPointX,
	        				lastTouchDownPointY);
	        	}
	    	}
	    	else if(touchEvent == 4)
	    	{
	    		bubbleFactory.processDrag(xPix, yPix, lastTouchDownPointX,
	    				lastTouchDownPointY);
	    	}
	    	else if(touchEvent == 3){
	    		// The down point is stored even when the board is not interactive, so a later move
	    		// or release still has a start point.
	    		lastTouchDownPointX = xPix;
	    		lastTouchDownPointY = yPix;
	    		if(bubbleFactory != null && bubbleFactory.getCurrentState() ==  BubbleFactory.BoardState.INTERACTIVE)
	    			bubbleFactory.processTouchDown(xPix, yPix, lastTouchDownPointX,
		    				lastTouchDownPointY);
	    	}
	        
	    	// The touch trail is fed only while the board accepts input or is swapping bubbles.
	    	if(bubbleFactory.getCurrentState() ==  BubbleFactory.BoardState.INTERACTIVE || bubbleFactory.getCurrentState() ==  BubbleFactory.BoardState.SWAPPING_BUBBLES)
	    		if(touchDrawer!=null)
	    			touchDrawer.processTouchEvent(inputEvent);
    	}
		
    }
    
    public BubbleFactory getBubbleFactory(){
    	return bubbleFactory;
    }
    
    /**
     * A mode with no score object is ignored silently.
     */
    public void setCurScore(int score, int gameMode)
    {
    	Score curScoreObj = getScoreByMode(gameMode);
    	if(curScoreObj!=null)
    		curScoreObj.setCurScore(score);
    }
    
    /**
     * Returns 0 for a mode that getScoreByMode does not know.
     */
    public int getCurScore(int gameMode)
    {
    	Score curScoreObj = getScoreByMode(gameMode);
    	return (curScoreObj!=null) ? curScoreObj.getCurScore() : 0;
    }
    
    public void setBestScore(int score, int gameMode)
    {
    	Score curScoreObj = getScoreByMode(gameMode);
    	if(curScoreObj!=null)
    		curScoreObj.setBestScore(score);
    }
    
    public int getBestScore(int gameMode)
    {
    	Score curScoreObj = getScoreByMode(gameMode);
    	return (curScoreObj!=null) ? curScoreObj.getBestScore() : 0;
    }
    
    public ShakeView getShakeView(){
    	return shakeView;
    }
    
    public void onShake() {
    	// A shake reshuffles only during play in the INTERACTIVE state with shakes left; it uses
    	// up one shake and saves the new count right away.
    	if(!menu.visible && bubbleFactory.getCurrentState() ==  BubbleFactory.BoardState.INTERACTIVE
    			&& shakeView!=null && shakeView.isShakesLeft())
    	{
	    	shakeView.addShakes(-1);
	    	shakeView.saveShakesToSettings();
	    	bubbleFactory.reshuffleSmileys();
    	}
	}
    
    public String getSmileysPositions()
    {
    	// Returns null while no factory exists yet.
    	return bubbleFactory!=null ? bubbleFactory.getSmileysPositions() : null;
    }
    
    /**
     * Returns null for any mode other than the three of GameMode.
     */
    public Score getScoreByMode(int gameMode)
    {
    	Score scoreObj = null;
		// The same object is returned on every call for a mode, so changes made through it persist
		// across resets.
		switch(gameMode){
			case GameMode.FREESTYLE:
				scoreObj = scoreFreestyleMode;
				break;
			case GameMode.SKILL_BASED:
				scoreObj = scoreSkilledMode;
				break;
			case GameMode.TIME_BASED:
				scoreObj = scoreTimedMode;
				break;
				
			default: break;
		}
		
		return scoreObj;
    }
    
    public MainMenu getMainMenu()
    {
    	return menu;
    }
    
}
