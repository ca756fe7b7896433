package com.nordano.smileypops.lib;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A touch or key event handed from the UI thread to the game thread. Events are pooled: take one
 * with obtain and give it back with returnToPool once it has been handled.
 */
public class UserInputEvent {

    private static final int POOL_SIZE = 40;
    private static final ArrayBlockingQueue<UserInputEvent> pool = new ArrayBlockingQueue<UserInputEvent>(POOL_SIZE);

    // 1 - key event, 2 - touch event
    public int eventType;
    // touch actions: 3 - down, 4 - move, 5 - up
    public int action;
    // touch position in pixels
    public int x;
    public int y;

    public static UserInputEvent obtain(int eventType, int action, int x, int y) {
        UserInputEvent event = pool.poll();
        if (event == null)
            event = new UserInputEvent();
        event.eventType = eventType;
        event.action = action;
        event.x = x;
        event.y = y;
        return event;
    }

    public void returnToPool() {
        pool.offer(this);
    }
}
