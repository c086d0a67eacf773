package com.midara.email.classes;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches a row's touches and remembers whether the last one was a horizontal swipe. It never
 * consumes the touch, so the row's click listener still runs and asks swipeDetected().
 */
public class SwipeDetector implements View.OnTouchListener {

	private static final int MIN_DISTANCE = 100;
	private float downX, downY;
	private boolean swiped = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swiped = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY))
				swiped = true;
			break;
		}
		return false;
	}

	public boolean swipeDetected() {
		return swiped;
	}
}
