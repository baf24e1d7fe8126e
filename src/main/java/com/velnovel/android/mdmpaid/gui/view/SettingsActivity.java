/*
 * Builds the settings screen for home, roaming and wifi plans, notifications and the reporter, and
 * keeps its labels and checkboxes in step with stored settings and app-wide events. onCreate binds
 * the views and registers seven observers on AppEvents channels. It attaches click and check
 * listeners, then fills the controls through refreshPlans, refreshNotificationLabels and
 * refreshWifiLabel. onDestroy removes the same seven observers. Rows open managed dialogs by id:
 * onCreateDialog builds each dialog once, and onPrepareDialog sets it up again before every show.
 * Backup and import results arrive through inner observers that store the event data in the static
 * lastMessage, then show a result dialog on the UI thread.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.constants.PaidFlavor;
import com.velnovel.android.mdm.dialog.AlignmentDialog;
import com.velnovel.android.mdm.dialog.PlanNotificationsDialog;
import com.velnovel.android.mdm.dialog.PlanWizardDialog;
import com.velnovel.android.mdm.dialog.RestoreDialog;
import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.format.StringFormatter;
import com.velnovel.android.mdm.plan.Plan;
import com.velnovel.android.mdm.plan.PlanConstants.CycleMode;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdm.plan.PlanConstants.PlanType;
import com.velnovel.android.mdmpaid.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Dialogs go through the framework's managed showDialog and removeDialog calls, so each dialog id
 * maps to one cached dialog instance for this activity until it is removed.
 */
public class SettingsActivity extends Activity {
    
    /* Inherit docs */

    @Override
    public void onCreate(Bundle savedInstanceState) {
       // super.onCreate must run before setContentView and before any of the findViewById lookups
       // below.
       super.onCreate(savedInstanceState);

       // Set screen content
       setContentView(R.layout.settings);

       // Collapse the settings sections
       View v = findViewById(R.id.control_selection_settings);
       // A height of 0 collapses the section. Each lookup is null-checked, so a layout without
       // that id is skipped rather than failing.
       if (v != null)
           v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

       v = findViewById(R.id.control_settings);
       if (v != null)
           v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

       v = findViewById(R.id.control_main_settings);
       if (v != null)
           v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

       // Register observers
       AppEvents.plansRefresh.addObserver(plansObserver);
       // Each observer is later removed in onDestroy through the same final field instance,
       // because deleteObserver only matches the object that was added. Without that removal, the
       // static AppEvents channels would keep referencing this activity after it is destroyed.
       AppEvents.workflowsRefresh.addObserver(notificationsObserver);
       AppEvents.usageRefresh.addObserver(wifiLabelObserver);
       AppEvents.backupSuccessEvent.addObserver(backupSuccessObserver);
       AppEvents.backupFailEvent.addObserver(backupFailObserver);
       AppEvents.importSuccessEvent.addObserver(importSuccessObserver);
       AppEvents.importFailEvent.addObserver(importFailObserver);
       
       // Intents
       Intent intent = getIntent();
       // A missing extra yields 0. These amounts are handed to the plan wizard in onPrepareDialog,
       // so they stay fixed for the life of this activity.
       homeDataConsumed = intent.getLongExtra("DataHomeConsumed", 0L);
       roamingDataConsumed = intent.getLongExtra("DataRoamingConsumed", 0L);

       // Get controls
       homePlanSettings = findViewById(R.id.home_plan_settings);
       // Unlike the collapsed sections above, these views are not null-checked, and listeners are
       // attached to most of them below, so R.layout.settings must contain every one of these ids.
       homeNotificationSettings = findViewById(R.id.home_notification_settings);
       homeNotificationLabel = (TextView) findViewById(R.id.home_notification_settings_label);
       roamingPlanSettings = findViewById(R.id.roaming_plan_settings);
       roamingNotificationSettings = findViewById(R.id.roaming_notification_settings);
       roamingEnabledCheck = (CheckBox) findViewById(R.id.chk_roaming_enabled);
       wifiEnabledCheck = (CheckBox) findViewById(R.id.chk_wifi_enabled);

       // Get controls
       homePlanLabel = (TextView) findViewById(R.id.home_plan_settings_label);
       roamingPlanLabel = (TextView) findViewById(R.id.roaming_plan_settings_label);
       roamingNotificationLabel = (TextView) findViewById(R.id.roaming_notification_settings_label);
       wifiSettings = findViewById(R.id.wifi_settings);
       wifiSettingsLabel = (TextView) findViewById(R.id.wifi_settings_label);
       wifiNotificationSettings = findViewById(R.id.wifi_notification_settings);
       wifiNotificationLabel = (TextView) findViewById(R.id.wifi_notification_settings_label);
       
       // Backup/Restore
       backupToSd = findViewById(R.id.backup_to_sd);
       restoreFromSd = findViewById(R.id.restore_from_sd);
       // The backup and restore rows and their group are hidden here, but their click listeners
       // are still attached further down.
       backupToSd.setVisibility(View.GONE);
       restoreFromSd.setVisibility(View.GONE);
       findViewById(R.id.backup_restore_group).setVisibility(View.GONE);
       
       notifEnabledCheck = (CheckBox) findViewById(R.id.chk_notif_enabled);
       reporterEnabledCheck = (CheckBox) findViewById(R.id.chk_reporter_enabled);
       reporterSettings = (RelativeLayout)findViewById(R.id.reporter_settings);
       
       // Register listeners
       homePlanSettings.setOnClickListener(new View.OnClickListener(){
          @Override
             public void onClick(View v) {
             // The home and roaming plan rows open different ids that build the same
             // PlanWizardDialog class. onPrepareDialog picks the network from the id.
             showDialog(DIALOG_PLAN_HOME);
          }});

       homeNotificationSettings.setOnClickListener(new View.OnClickListener(){
           @Override
	        public void onClick(View v) {
	        // The three notification ids share the PlanNotificationsDialog class, and
	        // onPrepareDialog shows the HOME, ROAMING or WIFI area to match the id.
	        showDialog(DIALOG_NOTIF_HOME);
	     }});

       roamingPlanSettings.setOnClickListener(new View.OnClickListener(){
           @Override
             public void onClick(View v) {
             showDialog(DIALOG_PLAN_ROAMING);
          }});

       roamingNotificationSettings.setOnClickListener(new View.OnClickListener(){
           @Override
             public void onClick(View v) {
             showDialog(DIALOG_NOTIF_ROAMING);
          }});

       wifiSettings.setOnClickListener(new View.OnClickListener(){
           @Override
             public void onClick(View v) {
             // The wifi row opens the cycle alignment dialog. Its current value is what
             // wifiSettingsLabel displays.
             showDialog(DIALOG_TIME_ALIGNMENT);
          }});

       wifiNotificationSettings.setOnClickListener(new View.OnClickListener(){
           @Override
             public void onClick(View v) {
             showDialog(DIALOG_NOTIF_WIFI);
          }});

       // This listener also fires when refreshPlans calls setChecked with a value that differs
       // from the box's current state. Loading the stored state can therefore write it back and
       // emit both refresh events.
       roamingEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             // Save checked state
             PlanController.setCheckBoxState(getContentResolver(), NetworkType.ROAMING, isChecked);
             Log.e("SettingsActivity", "ControllerPlans.enableRoaming return false");

             // Refresh notification section
             setRoamingSectionEnabled(isChecked);
             
             // Refresh dashboard view
             AppEvents.notificationsRefresh.emit();
             // plansRefresh is also observed by this activity's plansObserver.
             AppEvents.plansRefresh.emit();
          }
       });

       wifiEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             // Save checked state
              PlanController.setCheckBoxState(getContentResolver(), NetworkType.WIFI, isChecked);
             Log.e("SettingsActivity", "ControllerPlans.enableWifi return false");

             // Refresh notification section
             setWifiSectionEnabled(isChecked);

             // Refresh dashboard view
             AppEvents.notificationsRefresh.emit();
             // The same two events are emitted as for roaming, after the wifi rows have been
             // toggled.
             AppEvents.plansRefresh.emit();
           }
       });

       backupToSd.setOnClickListener(new View.OnClickListener(){
           @Override
             public void onClick(View v) {
                // No backup is done here. A broadcast carries the flavor under the "version" extra
                // and asks a receiver to perform it.
                Intent intent = new Intent("com.velnovel.android.mdmcommon.REQUEST_BACKUP");
                intent.putExtra("version", PaidFlavor.flavor);
                sendBroadcast(intent);
          }});

       restoreFromSd.setOnClickListener(new View.OnClickListener(){
           @Override
             public void onClick(View v) {
             showDialog(DIALOG_RESTORE);
          }});

       notifEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             // Unchecking saves nothing directly. The confirmation dialog saves false on its
             // disable button, or re-checks the box on its enable button, which brings this
             // listener back with true.
             if(!isChecked)
             {
                showDialog(DIALOG_NOTIF_DISABLED);
             }
             else
             {
                ContextStore.setNotifCheckBoxState(getContentResolver(), isChecked);
             }
          }
       });
       
       reporterEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
           @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // The reporter state is not stored here. The new state goes out as one of two
              // broadcasts, and on the next onCreate the box is loaded from
              // ContextStore.isReporterEnabled.
              if (!isChecked)
              {
                  Intent disableReporter = new Intent("com.velnovel.android.mdmpaid.DISABLE_REPORTER");
                  sendBroadcast(disableReporter);
              }
              else
              {
                  Intent enableReporter = new Intent("com.velnovel.android.mdmpaid.ENABLE_REPORTER");
                  sendBroadcast(enableReporter);
              }
          }
       });
       
       // Refresh controls
       refreshPlans();
       // refreshPlans runs after all listeners are attached, so its setChecked calls on the
       // roaming and wifi boxes can trigger those listeners.
       refreshNotificationLabels();
       refreshWifiLabel();

       // Set notification enable behavior
       boolean isNotifEnabled = ContextStore.isNotifCheckBoxChecked(getContentResolver());
       // The listener is already attached here. If the stored value is false while the box is
       // currently checked, the change fires the listener and DIALOG_NOTIF_DISABLED appears at
       // startup.
       notifEnabledCheck.setChecked(isNotifEnabled);
       
       // Set reporter enable behavior
       boolean isReporterEnabled = ContextStore.isReporterEnabled(getContentResolver());
       // A stored value that differs from the box's current state fires the reporter listener,
       // which broadcasts the matching enable or disable intent.
       reporterEnabledCheck.setChecked(isReporterEnabled);
   }
    
    /* Inherit docs */

    @Override
    protected void onDestroy() {
       // Unregister the observer before quitting
       AppEvents.plansRefresh.deleteObserver(plansObserver);
       AppEvents.workflowsRefresh.deleteObserver(notificationsObserver);
       AppEvents.usageRefresh.deleteObserver(wifiLabelObserver);
       AppEvents.backupSuccessEvent.deleteObserver(backupSuccessObserver);
       AppEvents.backupFailEvent.deleteObserver(backupFailObserver);
       AppEvents.importSuccessEvent.deleteObserver(importSuccessObserver);
       AppEvents.importFailEvent.deleteObserver(importFailObserver);
       // super.onDestroy is called only after all seven observers are removed.
       super.onDestroy();
    }
    
    @Override
    public void onUserLeaveHint() {
       // Called when the user leaves the activity by their own action, such as pressing Home. A
       // broadcast asks for the widget to be updated.
       sendBroadcast(new Intent("com.velnovel.android.mdmpaid.REQUEST_WIDGET_UPDATE"));
       super.onUserLeaveHint();
    }
    
    /* (non-Javadoc)
    * @see android.app.Activity#onCreateDialog(int)
    */
    @Override
    protected Dialog onCreateDialog(int id) {
       // This method runs only the first time an id is shown, or again after removeDialog for that
       // id. Everything that must change between shows is done in onPrepareDialog.
       switch (id) {
        case DIALOG_PLAN_HOME:
        // Home and roaming share this class, but because the framework caches one dialog per id,
        // each network gets its own instance.
        case DIALOG_PLAN_ROAMING:    return new PlanWizardDialog(this);
        case DIALOG_NOTIF_HOME:
        case DIALOG_NOTIF_ROAMING:
        case DIALOG_NOTIF_WIFI:      return new PlanNotificationsDialog(this);
        case DIALOG_RESTORE:         return new RestoreDialog(this, this);
        case DIALOG_TIME_ALIGNMENT:  return new AlignmentDialog(this);
        // lastMessage is formatted into the resource string here. Since this builder runs only
        // once per id, onPrepareDialog formats it again for later shows.
        case DIALOG_BACKUP_SUCCESS:
            
            return new AlertDialog.Builder(this)
              .setTitle(R.string.backup_success)
              .setMessage(String.format(getResources().getString(R.string.backup_success_msg), lastMessage))
              .setNeutralButton(R.string.btn_ok,
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                      }
              }).create();
        case DIALOG_BACKUP_FAIL:
            return new AlertDialog.Builder(this)
              .setTitle(R.string.backup_fail)
              .setMessage(String.format(getResources().getString(R.string.backup_fail_msg), lastMessage))
              .setNeutralButton(R.string.btn_ok,
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                      }
              }).create();
        case DIALOG_IMPORT_SUCCESS:
            return new AlertDialog.Builder(this)
              .setTitle(R.string.import_success)
              .setMessage(R.string.import_success_msg)
              .setNeutralButton(R.string.btn_ok,
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          // Removing DIALOG_RESTORE drops the cached restore dialog, so the next
                          // restore builds a fresh one. plansRefresh is then emitted so its
                          // observers, this activity's plansObserver among them, see the imported
                          // data.
                          removeDialog(DIALOG_RESTORE);
                          AppEvents.plansRefresh.emit();
                      }
              }).create();
        case DIALOG_IMPORT_FAIL:
            return new AlertDialog.Builder(this)
              .setTitle(R.string.import_fail)
              .setMessage(String.format(getResources().getString(R.string.import_fail_msg), lastMessage))
              .setNeutralButton(R.string.btn_ok,
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                      }
              }).create();
       case DIALOG_NOTIF_DISABLED:
       {
       		String dialogMessageMainText = getResources().getString(R.string.pers_notif_dialog_body_main);
       		String dialogMessageSubText = getResources().getString(R.string.pers_notif_dialog_body_sub);
       		
       		// The main and sub texts are joined as HTML, with a blank line between them and the
       		// sub text in italics. Html.fromHtml turns that markup into styled text for the
       		// message.
       		Spanned dialogMessage = Html.fromHtml(dialogMessageMainText + "<br /><br /><i>" + dialogMessageSubText + "</i>");
       		
          	return new AlertDialog.Builder(this)
          	  .setTitle(R.string.pers_notif_dialog_title)
          	  .setMessage(dialogMessage)
          	  .setPositiveButton(R.string.btn_disable,
          	      new DialogInterface.OnClickListener() {
          	          public void onClick(DialogInterface dialog, int whichButton) {
          	            // This button is the only place where the disabled state is saved. The box
          	            // was already unchecked by the user.
          	            ContextStore.setNotifCheckBoxState(getContentResolver(), false);
          	          }
          	  })
          	  .setNegativeButton(R.string.btn_enable,
          	      new DialogInterface.OnClickListener() {
          	          public void onClick(DialogInterface dialog, int whichButton) {
          	            // Re-checking fires the notification checkbox listener with true, and that
          	            // listener saves true. Nothing is saved directly here.
          	            notifEnabledCheck.setChecked(true);
          	          }
          	  })
          	  .create();
       	}
        // Any id not listed above goes to the framework, whose default returns null.
        default:                               return super.onCreateDialog(id);
       }
    }
    
    /* (non-Javadoc)
    * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
    */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       // The dialogs bind their views in onCreate; a host that creates them only on show does it here
       dialog.create();
       // This runs before every show, including the first. Dialogs that serve several ids are
       // pointed at the right network each time.
       switch (id) {
        // The wizard receives the plan network and the consumed amount read from the launching
        // intent, which is 0 when the extra was absent.
        case DIALOG_PLAN_HOME:       ((PlanWizardDialog)dialog).refresh(PlanNetwork.HOME, homeDataConsumed); break;
        case DIALOG_PLAN_ROAMING:    ((PlanWizardDialog)dialog).refresh(PlanNetwork.ROAMING, roamingDataConsumed); break;
        case DIALOG_NOTIF_HOME:      ((PlanNotificationsDialog)dialog).showPlanArea(NetworkType.HOME); break;
        case DIALOG_NOTIF_ROAMING:   ((PlanNotificationsDialog)dialog).showPlanArea(NetworkType.ROAMING); break;
        case DIALOG_NOTIF_WIFI:      ((PlanNotificationsDialog)dialog).showPlanArea(NetworkType.WIFI); break;
        // The cached restore dialog is bound to this activity again on each show.
        case DIALOG_RESTORE:         ((RestoreDialog)dialog).rebind(this, this); break;
        case DIALOG_TIME_ALIGNMENT:  ((AlignmentDialog)dialog).restoreSelection(); break;
        // The cached AlertDialog still holds the text from the event that first created it, so the
        // message is rebuilt from the current lastMessage. For example, a second backup shows the
        // second event's data, not the first.
        case DIALOG_BACKUP_SUCCESS:
            ((AlertDialog)dialog).setMessage(
                    String.format(getResources().getString(R.string.backup_success_msg), lastMessage));
            break;
        case DIALOG_BACKUP_FAIL:
            ((AlertDialog)dialog).setMessage(
                    String.format(getResources().getString(R.string.backup_fail_msg), lastMessage));
        break;
    // Here the import success text is formatted with lastMessage, while onCreateDialog set it
    // unformatted. Because this runs after creation too, even the first show displays the
    // formatted text.
    case DIALOG_IMPORT_SUCCESS:
            ((AlertDialog)dialog).setMessage(
                    String.format(getResources().getString(R.string.import_success_msg), lastMessage));
            break;
        case DIALOG_IMPORT_FAIL:
            ((AlertDialog)dialog).setMessage(
                    String.format(getResources().getString(R.string.import_fail_msg), lastMessage));
            break;
        // DIALOG_NOTIF_DISABLED and unknown ids take this path and get no setup of their own.
        default:                               super.onPrepareDialog(id, dialog);
       }
    }
    
    /**
     * Refreshes plans labels
     */
    final void refreshPlans() {
       // Resources
       Resources res = getResources();
       ContentResolver cResolver = getContentResolver();
       
       // Plans
       Plan home = null;
       Plan roaming = null;
       
       // The roaming plan is only fetched when the home plan could be fetched
       try {
          home = PlanController.getCurrentPlan(cResolver, PlanNetwork.HOME);
          roaming = PlanController.getCurrentPlan(cResolver, PlanNetwork.ROAMING);
       }
       catch (NullPointerException e){
          // Plans that could not be fetched stay null
       }

       // Set plans labels
       homePlanLabel.setText(StringFormatter.formatPlanSignature(home, res));
       // Each label is set even when its plan stayed null after the catch, so StringFormatter then
       // receives null.
       roamingPlanLabel.setText(StringFormatter.formatPlanSignature(roaming, res));

       // Set roaming enabled check to fetched state
       boolean checkValue = PlanController.isCheckBoxChecked(getContentResolver(), NetworkType.ROAMING);
       // setChecked only fires the roaming listener when the value changes. The explicit
       // setRoamingSectionEnabled call below still sets the rows when the value is unchanged.
       roamingEnabledCheck.setChecked(checkValue);

       // Toggle roaming settings
       setRoamingSectionEnabled(checkValue);
       
       // Set wifi enabled check to fetched state
       checkValue = PlanController.isCheckBoxChecked(getContentResolver(), NetworkType.WIFI);
       // The wifi box follows the same pattern: its listener runs only on a change, and the
       // section is then set explicitly.
       wifiEnabledCheck.setChecked(checkValue);

       // Toggle wifi settings
       setWifiSectionEnabled(checkValue);

       // Disable alignment selector for non-recurrent home plans
       if (home != null && home.getType() == PlanType.NONRECURRENT)
       {
          // Reset wifi alignment to calendar
          CycleMode align = CycleMode.CALENDAR;
          // This block runs after setWifiSectionEnabled, so for a non-recurrent home plan the
          // alignment row stays disabled even with wifi checked. The usageRefresh emitted next is
          // observed by this activity's wifiLabelObserver.
          ContextStore.setWifiAlignment(getContentResolver(), align);
          
          // Refresh usage data
          AppEvents.usageRefresh.emit();
          
          // Disable the settings item
          setItemEnabled(wifiSettings, false);
       }
    }
    
    /**
     * Refreshes notifications labels
     */
    final void refreshNotificationLabels() {
       // Resources
       Resources res = getResources();
       ContentResolver cResolver = getContentResolver();
       
       // Set labels
       homeNotificationLabel.setText(StringFormatter.formatNotifications(NetworkType.HOME, res, cResolver));
       // Each label is built from the stored notification rules of its network type. The method is
       // package-private, so other classes in this package can call it to rerun it.
       roamingNotificationLabel.setText(StringFormatter.formatNotifications(NetworkType.ROAMING, res, cResolver));
       wifiNotificationLabel.setText(StringFormatter.formatNotifications(NetworkType.WIFI, res, cResolver));
    }
    
    /**
     * Refreshes alignment label
     */
    final void refreshWifiLabel() {
       // Resources
       Resources res = getResources();
       // The label shows the stored wifi alignment, which refreshPlans resets to CALENDAR when the
       // home plan is non-recurrent.
       ContentResolver cResolver = getContentResolver();
       
       // Set label
       wifiSettingsLabel.setText(StringFormatter.formatWifiAlignment(res, cResolver));
    }
    
    /**
     * Enable/disable wifi section
     * @param enabled New enabled/disabled state
     */
    final void setWifiSectionEnabled(boolean enabled)
    {
       // Toggle wifi settings
       setItemEnabled(wifiSettings, enabled);
       
       // Toggle wifi section
       setItemEnabled(wifiNotificationSettings, enabled);
    }
    
    /**
     * Enable/disable roaming section
     * @param enabled New enabled/disabled state
     */
    final void setRoamingSectionEnabled(boolean enabled)
    {
       // Toggle roaming section
       setItemEnabled(roamingPlanSettings, enabled);
       // Both roaming rows follow the roaming checkbox. The checkbox itself is not toggled, so it
       // can always turn them back on.
       setItemEnabled(roamingNotificationSettings, enabled);
    }
    
    /**
     * Enable/disable a single setting
     * @param item View of the item to be enabled/disabled
     * @param enabled New enabled/disabled state
     */
    private static void setItemEnabled(View item, boolean enabled){
       // A disabled, non-clickable row no longer opens its dialog through the click listener. item
       // must be non-null.
       item.setEnabled(enabled);
       item.setClickable(enabled);
       // The background swap is the only visual sign of the state; both drawables are separator
       // backgrounds.
       item.setBackgroundResource(enabled ? R.drawable.bgr_settings_item_separator : R.drawable.bgr_settings_item_separator_disabled);
    }

    /** Message of the last backup/import event */
    private static String lastMessage = null;
    
    /**
     * Each result observer writes lastMessage before posting the dialog, because onPrepareDialog
     * reads lastMessage when the dialog is shown. lastMessage is static, so it is shared by every
     * instance of this activity. update may arrive off the UI thread, so showDialog is posted
     * through runOnUiThread.
     */
    private class BackupSuccessObserver implements Observer {
       public void update(Observable observable, Object data) {
          // String.valueOf turns null event data into the text "null" instead of throwing.
          lastMessage = String.valueOf(data);
          runOnUiThread(new Runnable()
          {
            public void run()
            {
                showDialog(DIALOG_BACKUP_SUCCESS);
            }
          });
       }
    }
    
    /**
     * Follows the same steps as BackupSuccessObserver, ending with the backup failure dialog.
     */
    private class BackupFailObserver implements Observer {
       public void update(Observable observable, Object data) {
          lastMessage = String.valueOf(data);
          runOnUiThread(new Runnable()
          {
            public void run()
            {
                showDialog(DIALOG_BACKUP_FAIL);
            }
          });
       }
    }
    
    /**
     * Follows the same steps, ending with the import success dialog. Confirming that dialog also
     * drops the restore dialog and emits plansRefresh.
     */
    private class ImportSuccessObserver implements Observer {
       public void update(Observable observable, Object data) {
          lastMessage = String.valueOf(data);
          runOnUiThread(new Runnable()
          {
            public void run()
            {
                showDialog(DIALOG_IMPORT_SUCCESS);
            }
          });
       }
    }
    
    /**
     * Follows the same steps, ending with the import failure dialog, whose message carries the
     * event data.
     */
    private class ImportFailObserver implements Observer {
       public void update(Observable observable, Object data) {
          lastMessage = String.valueOf(data);
          runOnUiThread(new Runnable()
          {
            public void run()
            {
                showDialog(DIALOG_IMPORT_FAIL);
            }
          });
       }
    }

    /** Dialog ids */
    private static final int DIALOG_PLAN_HOME = 0;
    /**
     * Both dialog methods switch on these ids, and the framework caches one dialog per id, so
     * every id must stay distinct.
     */
    private static final int DIALOG_PLAN_ROAMING = 1;
    private static final int DIALOG_NOTIF_HOME = 2;
    private static final int DIALOG_NOTIF_ROAMING = 3;
    private static final int DIALOG_NOTIF_WIFI = 4;
    private static final int DIALOG_TIME_ALIGNMENT = 5;
    private static final int DIALOG_NOTIF_DISABLED = 6;
    private static final int DIALOG_RESTORE = 7;
    private static final int DIALOG_BACKUP_SUCCESS = 8;
    private static final int DIALOG_BACKUP_FAIL = 9;
    private static final int DIALOG_IMPORT_SUCCESS = 10;
    private static final int DIALOG_IMPORT_FAIL = 11;
  
    /** Connectivity control layout: Home */
    private View homePlanSettings;
    /** Connectivity control layout: Home notification */
    private View homeNotificationSettings;
    /** Connectivity control layout: Home notifications */
    private TextView homeNotificationLabel;
    /** Connectivity control layout: Roaming */
    private View roamingPlanSettings;
    /** Connectivity control layout: Roaming notification */
    private View roamingNotificationSettings;
    
    /** Connectivity control layout: Enabled roaming checkbox */
    private CheckBox roamingEnabledCheck;
    /** Connectivity control layout: Enable Wifi */
    private CheckBox wifiEnabledCheck;
    /** Connectivity control layout: Notifications enabled checkbox */
    private CheckBox notifEnabledCheck;
    /** Connectivity control layout: Reporter enabled checkbox */
    private CheckBox reporterEnabledCheck;
    
    /** Reporter settings layout */
    private RelativeLayout reporterSettings;
    
    /** Connectivity control layout: Home plan */
    private TextView homePlanLabel;
    /** Connectivity control layout: Roaming plan */
    private TextView roamingPlanLabel;
    /** Connectivity control layout: Roaming notifications */
    private TextView roamingNotificationLabel;
    /** Connectivity control layout: Wifi */
    private View wifiSettings;
    /** Connectivity control layout: Wifi alignment */
    private TextView wifiSettingsLabel;
    /** Connectivity control layout: Wifi notifications */
    private View wifiNotificationSettings;
    /** Connectivity control layout: Wifi notifications */
    private TextView wifiNotificationLabel;
    
    /** Backup/Restore control layout: Backup to SD */
    private View backupToSd;
    /** Backup/Restore control layout: Restore from SD */
    private View restoreFromSd;

    
    /** Home data consumed */
    private long homeDataConsumed;
    /** Roaming data consumed */
    private long roamingDataConsumed;

    /** Observes refresh events - Backup success */
    private final BackupSuccessObserver backupSuccessObserver = new BackupSuccessObserver();
    /** Observes refresh events - Backup fail */
    private final BackupFailObserver backupFailObserver = new BackupFailObserver();
    /** Observes refresh events - Import success */
    private final ImportSuccessObserver importSuccessObserver = new ImportSuccessObserver();
    /** Observes refresh events - Import fail */
    private final ImportFailObserver importFailObserver = new ImportFailObserver();

    
    /** Observes refresh events - Plans */
    private final Observer plansObserver = new SettingsResetObserver(this);

    /** Observes refresh events - Notification rules */
    private final Observer notificationsObserver = new SettingsReloadObserver(this);

    /** Observes refresh events - Usage */
    private final Observer wifiLabelObserver = new SettingsRefreshObserver(this);
}
