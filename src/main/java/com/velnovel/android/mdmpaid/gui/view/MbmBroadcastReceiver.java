/*
 * Turns the app's broadcast actions into app events and status-bar notifications. Most actions
 * emit a fixed code on AppEvents.dialogEvent. A register response picks its code from the "status"
 * extra. Backup and import results pass their "import_file" extra to their own events. The
 * workflow action loads the pending workflow entries and posts one notification for each entry. An
 * intent with no action, or with an action not listed here, does nothing.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.velnovel.android.mdm.constants.PreferenceKeys;
import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.notifications.WorkflowController;
import com.velnovel.android.mdm.table.EntryList;
import com.velnovel.android.mdmpaid.R;

public class MbmBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each branch below calls equals on the action, so a null action has to stop here.
        if(action != null)
        {       
            if(action.equals("com.velnovel.android.mdmpaid.REQUEST_REGISTER"))
            {
                AppEvents.dialogEvent.emit(3);
            }
            else if(action.equals("com.velnovel.android.mdmpaid.REGISTER_RESPONSE"))
            {
                // A missing status and "fail" take the same branch. A status that matches none of
                // the listed values, for example "pending", emits nothing.
                String status = intent.getExtras().getString("status");
                
                if((status == null) || (status.equals("fail")))
                {
                    AppEvents.dialogEvent.emit(10);
                }
                else if(status.equals("success"))
                {
                    AppEvents.dialogEvent.emit(4);
                }
                else if(status.equals("check_connection"))
                {
                    AppEvents.dialogEvent.emit(2);
                }
                else if(status.equals("over_limit"))
                {
                    AppEvents.dialogEvent.emit(7);
                }
                else if(status.equals("timeout"))
                {
                    AppEvents.dialogEvent.emit(5);
                }
            }
            else if(action.equals("com.velnovel.android.mdmpaid.PROCESS_WORKFLOWS"))
            {
                // Load the pending workflow notifications.
                EntryList workflowNotifications = WorkflowController.loadWorkflows(context.getContentResolver());
                // These locals are declared once and reassigned for each entry in the loop below,
                // so each branch has to set both workflowTitle and workflowDetails before they are
                // used.
                String workflowTitle = null, workflowDetails = null;
                Notification workflowNotification = null;
                // The -1 is replaced by each entry's value before use. That value is the
                // notification id, so a later entry with the same id replaces the earlier
                // notification.
                int notificationId = -1;
                Intent mainActivityAlias = null;
                PendingIntent enhancedMainActivity = null;
                Resources resources = context.getResources();
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // In a threshold label, tokens 0 and 1 joined by a space form the usage text, and
                // token 2 is the network type.
                int usageIndex = 0, networkIndex = 2;
                String title = null;
                String[] detailTokens;
                
                for(int count = 0; count < workflowNotifications.size(); ++count)
                {
                    // Read the workflow entry.
                    notificationId = workflowNotifications.getValue(count);
                    title = workflowNotifications.getTitle(count);
                    workflowDetails = workflowNotifications.getLabel(count);
                    // A new Notification is built for each entry, so flags and text from one entry
                    // never carry over to the next.
                    workflowNotification = new Notification();
                    workflowNotification.icon = R.drawable.ic_notif;
                    workflowNotification.when = System.currentTimeMillis();
                    workflowNotification.vibrate = PreferenceKeys.vibratePattern;
                    // Auto-cancel removes the notification once the user taps it.
                    workflowNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Defaults are cleared before sound and lights are added back, so vibration
                    // comes only from the explicit pattern set above.
                    workflowNotification.defaults = 0;
                    workflowNotification.defaults |= Notification.DEFAULT_SOUND;
                    workflowNotification.defaults |= Notification.DEFAULT_LIGHTS;
                    mainActivityAlias = new Intent(context, MainActivity.class);
                        
                    // The title is compared as text with "2" and "3". Any other title, including a
                    // non-numeric one, goes to the threshold branch.
                    if(title.equals(Integer.toString(2)))
                    {
                        workflowTitle = resources.getString(R.string.new_sim);
                        // In the SIM branches the entry's own label is replaced by a fixed
                        // resource string.
                        workflowDetails = resources.getString(R.string.sim_usage_saved);
                        workflowNotification.tickerText = workflowTitle;
                    }
                    else if(title.equals(Integer.toString(3)))
                    {
                        workflowTitle = resources.getString(R.string.change_sim);
                        workflowDetails = resources.getString(R.string.sim_usage_saved);
                        workflowNotification.tickerText = workflowTitle;
                    }
                    else
                    {
                        workflowTitle = resources.getString(R.string.usage_threshold_reached);    
                        // The label must split into at least three whitespace-separated tokens,
                        // and the third must be an integer. Otherwise indexing or parseInt throws.
                        // For example, "12.5 MB 3" splits to ["12.5","MB","3"], which selects the
                        // roaming text formatted with "12.5 MB".
                        detailTokens = workflowDetails.split("\\s+");
                        // The third token holds the network type of the threshold.
                        switch(Integer.parseInt(detailTokens[networkIndex]))
                        {
                            // Types 1 and 2 use the mobile text, 3 and 4 the roaming text, and any
                            // other value the Wi-Fi text.
                            case 1:
                            case 2: 
                                workflowDetails = String.format(resources.getString(R.string.mb_used_mobile), detailTokens[usageIndex]+" "+detailTokens[usageIndex+1]); break;
                            case 3: 
                            case 4: 
                                workflowDetails = String.format(resources.getString(R.string.mb_used_roaming), detailTokens[usageIndex]+" "+detailTokens[usageIndex+1]); break; 
                            default: 
                                workflowDetails = String.format(resources.getString(R.string.mb_used_wifi), detailTokens[usageIndex]+" "+detailTokens[usageIndex+1]); break;
                        }
                        workflowNotification.tickerText = workflowTitle;
                    }
                        
                    // Set the notification details (will take us to MainActivity when item is selected).
                    enhancedMainActivity = PendingIntent.getActivity(context, 0, mainActivityAlias, 0);    
                    workflowNotification.setLatestEventInfo(context, workflowTitle, workflowDetails, enhancedMainActivity);
                        
                    // Send notification to the user.
                    notificationManager.notify(notificationId, workflowNotification);
                }
            }
            else if(action.equals("com.velnovel.android.mdmpaid.UPGRADE_PROMPT"))
            {
                AppEvents.dialogEvent.emit(42);
            }
            else if(action.equals("com.velnovel.android.mdmpaid.UNINSTALL_IMPORT"))
            {
                AppEvents.dialogEvent.emit(23);
            }
            else if(action.equals("com.velnovel.android.mdmpaid.UNINSTALL_NO_IMPORT"))
            {
                AppEvents.dialogEvent.emit(24);
            }
            else if(action.equals("com.velnovel.android.mdmpaid.MEMORY_INTERNAL_FULL"))
            {
                AppEvents.dialogEvent.emit(25);
            }
            else if(action.equals("com.velnovel.android.mdmpaid.MEMORY_EXTERNAL_FULL"))
            {
                AppEvents.dialogEvent.emit(26);
            }
            else if(action.equals("com.velnovel.android.mdmpaid.REQUEST_REPORTER"))
            {
                AppEvents.dialogEvent.emit(41);
            }
            else if(action.equals("com.velnovel.android.mdmcommon.BACKUP_SUCCESS"))
            {
                // getStringExtra returns null when "import_file" is absent, and that null is
                // passed on to the event as it is.
                AppEvents.backupSuccessEvent.emit(intent.getStringExtra("import_file"));
            }
            else if(action.equals("com.velnovel.android.mdmcommon.BACKUP_FAIL"))
            {
                AppEvents.backupFailEvent.emit(intent.getStringExtra("import_file"));
            }
            else if(action.equals("com.velnovel.android.mdmcommon.IMPORT_SUCCESS"))
            {
                AppEvents.importSuccessEvent.emit(intent.getStringExtra("import_file"));
            }
            else if(action.equals("com.velnovel.android.mdmcommon.IMPORT_FAIL"))
            {
                AppEvents.importFailEvent.emit(intent.getStringExtra("import_file"));
            }
        }
    }
}
