/*
 * Turns touch gestures into vertical scrolling of GameScreen. Scroll distances and fling speeds
 * are scaled by GameView.screenWidth / GameActivity.screenHeight before they are passed on. All
 * other gestures are accepted and otherwise ignored.
 */
package com.alneFen.game;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener
{
	public  static int touchX=0,touchY=0;
	public static int touchStartX=0,touchStartY=0;
	
	/**
	 * Returning true here is what makes GestureDetector go on to report the scroll and fling that
	 * follow.
	 */
	public final boolean onDown(final MotionEvent motionEvent) {
        return true;
    }
    
    public final boolean onDoubleTap(final MotionEvent motionEvent) {
        return true;
    }
    
    public final boolean onDoubleTapEvent(final MotionEvent motionEvent) {
        return true;
    }
    
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
    	// velocityY is in pixels per second and is scaled the same way as scroll distances.
    	// Clearing touchActive hands the motion over to the scroll velocity.
    	GameScreen.setScrollVelocity((int)(GameView.screenWidth*velocityY/GameActivity.screenHeight));
        GameScreen.touchActive = false;
        return true;
    }
    
    public final void onLongPress(final MotionEvent motionEvent) {
        super.onLongPress(motionEvent);
    }
    
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Only the vertical distance is used; any horizontal movement is discarded.
        GameScreen.scrollByDelta((int)(GameView.screenWidth*distanceY/GameActivity.screenHeight));
        return true;
    }
    
    public final void onShowPress(final MotionEvent motionEvent) {
        super.onShowPress(motionEvent);
    }
    
    public final boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
        return true;
    }
    
    public final boolean onSingleTapUp(final MotionEvent motionEvent) {
        return true;
    }
    
	
	
}
