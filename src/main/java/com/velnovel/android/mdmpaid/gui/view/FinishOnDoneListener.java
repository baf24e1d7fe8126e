package com.velnovel.android.mdmpaid.gui.view;

import com.velnovel.android.mdm.format.SwipeGestureDetector;

/**
 * Swipe listener that finishes the activity on a right swipe. Left
 * swipes are ignored.
 */
final class FinishOnDoneListener implements SwipeGestureDetector.SwipeListener {
    /** {@inheritDoc} */
    @Override
    public void onSwipeLeft()
    {
        // Ignore left swipe
    }

    
    /** {@inheritDoc} */
    @Override
    public void onSwipeRight()
    {
        // Finishing closes the screen; nothing else is notified.
        owner.finish();
    }
    
    /**
     * Constructor (internal)
     */
    FinishOnDoneListener(LastDaysActivity owner)
    {
        this.owner = owner;
    }

    /** The owner to notify */
    private LastDaysActivity owner;
}
