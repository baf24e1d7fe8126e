/*
 * On any notification, asks the owning SettingsActivity to refresh its notification labels,
 * ignoring the observable and the argument.
 */
package com.velnovel.android.mdmpaid.gui.view;

import java.util.Observable;
import java.util.Observer;

final class SettingsReloadObserver implements Observer 
{
    private SettingsActivity activity;
    
    SettingsReloadObserver(SettingsActivity host)
    {
        super();
        activity = host;
    }
    
    @Override
    public final void update(Observable observableIn, Object objectIn) 
    {
        activity.refreshNotificationLabels();
    }

}
