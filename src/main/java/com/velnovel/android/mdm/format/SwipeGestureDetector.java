/*
 * Recognises horizontal swipes from MotionEvents fed to onTouch and reports them to a
 * SwipeListener. A down event records the start x and time and starts tracking; a move within 1000
 * ms of it that has travelled 120 pixels or more to the right, or more than 120 to the left, fires
 * one callback and stops tracking until the next down.
 */
package com.velnovel.android.mdm.format;

import android.os.SystemClock;
import android.view.MotionEvent;

public final class SwipeGestureDetector {

    public interface SwipeListener {

        void onSwipeRight();

        void onSwipeLeft();

    }

    private float downX;
    private long downTime;
    private SwipeListener listener;
    private boolean tracking = false;

    public SwipeGestureDetector(final SwipeListener l) {
        listener = l;
    }

    /**
     * Returns true for down and for every action other than move, and false for moves. A move 150
     * px right, 300 ms after down, calls onSwipeRight yet still returns false.
     */
    public final boolean onTouch(final MotionEvent ev) {
        boolean processed = false;
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downTime = SystemClock.elapsedRealtime();
            tracking = true;
            processed = true;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            if (tracking) {
                final long now = SystemClock.elapsedRealtime();
                final long deltaTime = now - downTime;

                if (deltaTime > 1000) {
                    tracking = false;
                }
                else {
                    final float deltaX = ev.getX() - downX;
                    if (deltaX >= 120) {
                        listener.onSwipeRight();
                        tracking = false;
                    }
                    else if (deltaX < -120) {
                        listener.onSwipeLeft();
                        tracking = false;
                    }
                }
            }
        }
        else {
            processed = true;
        }
        return processed;
    }

}
