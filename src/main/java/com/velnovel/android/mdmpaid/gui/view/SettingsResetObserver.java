/*
 * On any notification, calls refreshPlans on the owning SettingsActivity; the observable and the
 * argument are ignored.
 */
package com.velnovel.android.mdmpaid.gui.view;

import java.util.Observable;
import java.util.Observer;

final class SettingsResetObserver implements Observer 
{
    private SettingsActivity activity;
    
    SettingsResetObserver(SettingsActivity host)
    {
        super();
        activity = host;
    }
    
    @Override
    public final void update(Observable observableIn, Object objectIn) 
    {
        activity.refreshPlans();
    }

}
