/*
 * Drives a home-screen 4x1 widget by asking the app for usage data and then drawing what comes
 * back. onUpdate and the CHECK_WIDGET_EXISTS action both broadcast REQUEST_WIDGET_UPDATE. A
 * WIDGET_UPDATE intent carries usage extras, which onReceive copies into one PlanUsage per network
 * type. updateWidgets then rebuilds each widget instance through DataRefresher.buildViews. The
 * renderer and the data array are created lazily on the first receive. That first pass pushes
 * views that hold only the tap handler.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.refresh.DataRefresher;
import com.velnovel.android.mdm.refresh.DataRefresher.PlanUsage;
import com.velnovel.android.mdmpaid.R;

public class MbmWidget4x1 extends AppWidgetProvider {
    // Members
    private DataRefresher renderer = null;
    /**
     * Indexed by the PlanConstants ordinals: the home slot, the roaming slot, and every other
     * index is filled as Wi-Fi.
     */
    private PlanUsage[] widgetData = null;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {       
        // Broadcast intent to app, see whether widget exists.
        sendUpdateRequest(context);
            
        // Call super's onUpdate
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Call super's onReceive.
        super.onReceive(context, intent);
        
        // Initialize widget data.
        if(widgetData == null)
        {
            if(!allocateResources())
            {
                Log.e("WidgetProvider", "Initialize failed");
                // If allocation fails, the intent's action is ignored and widgetData stays null,
                // so the next receive tries again.
                return;
            }
            
            // init has succeeded, do first update.
            updateWidgets(context, null, 0, 0);
        }
          
        // Find out what action caused the intent.
        if(intent.getAction().equals("com.velnovel.android.mdmpaid.CHECK_WIDGET_EXISTS"))
        {
            sendUpdateRequest(context);        
        }
        else if(intent.getAction().equals("com.velnovel.android.mdmpaid.WIDGET_UPDATE"))
        {
            // Both monitor states default to 0 when the extra is missing.
            int roamingMonitorState = intent.getIntExtra("roaming_enabled", 0);
            int wifiMonitoringState = intent.getIntExtra("wifi_enabled", 0);
            
            for(int count = 0; count < PlanConstants.networkTypeCount; ++count)
            {
                if(count == PlanConstants.homeOrdinal)
                {
                    widgetData[count].usedBytes = intent.getLongExtra("consumed_home", 0);
                    // Missing extras fall back to 1 day left, a limit of -1 and not unlimited.
                    widgetData[count].daysLeft = intent.getIntExtra("days_left_home", 1);
                    widgetData[count].limitBytes = intent.getLongExtra("limit_home", -1);
                    widgetData[count].unlimited = intent.getBooleanExtra("is_unlimited_home", false);
                }
                else if(count == PlanConstants.roamingOrdinal)
                {
                    widgetData[count].usedBytes = intent.getLongExtra("consumed_roam", 0);
                    widgetData[count].daysLeft = intent.getIntExtra("days_left_roam", 1);
                    widgetData[count].limitBytes = intent.getLongExtra("limit_roam", -1);
                    widgetData[count].unlimited = intent.getBooleanExtra("is_unlimited_roam", false);
                }
                else
                {
                    // Only the used bytes are set for Wi-Fi, so its other fields keep whatever
                    // earlier values the object already held.
                    widgetData[count].usedBytes = intent.getLongExtra("consumed_wifi", 0);
                }
            }
            
            updateWidgets(context, widgetData, roamingMonitorState, wifiMonitoringState);
        }
    }
    
    /***********************************************************************************************
     * Allocate the renderer and the widget data.
     ***********************************************************************************************/
    private boolean allocateResources()
    {
        boolean success = true;
        int count;
        
        // Attempt to alloc data.
        try
        {
            // An existing renderer is reused. It is needed before the array is filled, because
            // each PlanUsage is created through this renderer instance.
            if(renderer == null)
            {
                renderer = new DataRefresher();
            }        
            
            if(widgetData == null)
            {
                widgetData = new PlanUsage[3];
                for(count = 0; count < PlanConstants.networkTypeCount; ++count)
                {
                    widgetData[count] = renderer.new PlanUsage();
                }
            }
        }
        // Report the failure.
        catch(Exception e)
        {
            Log.e("WidgetProvider", "Could not alloc memory for widget: "+e.getMessage());    
            success = false;
        }

        return success;
    }
    
   
    /***********************************************************************************************
     * Rebuild the views of every widget instance and push them to the widget manager.
     ***********************************************************************************************/
    private void updateWidgets(Context context, PlanUsage[] planData, int roamingMonitorState, int wifiMonitoringState)
    {
        // Declarations.
        RemoteViews remoteViews = null;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Lists every placed instance of this provider. With no instances the loop does nothing.
        int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, MbmWidget4x1.class));
        int count = 0, countTo = widgetIDs.length;
        Intent appMainActivity = null;
        PendingIntent appMainActivityPending = null;
        
        // Update each of the widgets.
        for(; count < countTo; ++count)
        {
            // Update views.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
          
            // Add a button listener, will open MainActivity when pressed.
            appMainActivity = new Intent(context, MainActivity.class);
            // Tapping the widget_app_shower view opens MainActivity. Every instance uses request
            // code 0 and the same intent.
            appMainActivityPending = PendingIntent.getActivity(context, 0, appMainActivity, 0); 
            remoteViews.setOnClickPendingIntent(R.id.widget_app_shower, appMainActivityPending);
            
            // Update each view.
            if(planData != null)
            {
                renderer.buildViews(context, 1, remoteViews, planData, roamingMonitorState, wifiMonitoringState);
            }
            
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetIDs[count], remoteViews);
        }
    }
    
    /***********************************************************************************************
     * Let the app know there are widgets present, so it sends the data to update them.
     ***********************************************************************************************/
    private static void sendUpdateRequest(Context context)
    {
        // The request carries no extras. Any data that comes back is taken in by the WIDGET_UPDATE
        // branch of onReceive.
        Intent intent = new Intent("com.velnovel.android.mdmpaid.REQUEST_WIDGET_UPDATE");
        context.sendBroadcast(intent);
    }
}
