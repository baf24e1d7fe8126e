/*
 * On any notification, asks the owning SettingsActivity to refresh its Wi-Fi label; the observable
 * and the argument are ignored.
 */
package com.velnovel.android.mdmpaid.gui.view;

import java.util.Observable;
import java.util.Observer;

final class SettingsRefreshObserver implements Observer
{
    private SettingsActivity activity;
    
    SettingsRefreshObserver(SettingsActivity host)
    {
        super();
        activity = host;
    }

    @Override
    public final void update(Observable observableIn, Object objectIn) 
    {
        activity.refreshWifiLabel();
    }

}
