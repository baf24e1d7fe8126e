/*
 * Robolectric tests for SettingsActivity, built once per test after the provider is initialized
 * and destroyed again in tearDown. The tests open the activity's dialogs (plan wizard,
 * notification thresholds, Wi-Fi period, restore list) and fill them in. They also toggle its
 * checkboxes, which act at once through their listeners, and emit backup and import events.
 * Results are checked in three places: the row labels, the values stored through PlanController,
 * ContextStore and NotificationController, and the ordered list of broadcast actions.
 */
package com.velnovel.android.mdmpaid.gui.view;

import static com.velnovel.android.mdmpaid.TestApp.context;
import static com.velnovel.android.mdmpaid.TestApp.idle;
import static com.velnovel.android.mdmpaid.TestApp.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.notifications.NotificationController;
import com.velnovel.android.mdm.plan.PlanConstants.CycleMode;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The controller is kept so tearDown can destroy the activity it built.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // The provider must be ready before setup() because the activity reads plans and checkbox
        // states as it is built.
        TestApp.startProvider().initialize();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Collects the action of each broadcast in the order sent, so a test can compare positions
     * with indexOf.
     */
    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf((Application) context()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void thePlanRowOpensTheWizardAndThenShowsTheSavedPlanInMegabytes() {
        // Before any plan is saved, the home plan row reads "Not set".
        assertEquals("Not set", text(R.id.home_plan_settings_label));
        settings.findViewById(R.id.home_plan_settings).performClick();
        Dialog wizard = ShadowDialog.getLatestDialog();
        wizard.findViewById(R.id.radiobtn_type_recurrent).performClick();
        wizard.findViewById(R.id.btn_right).performClick();
        ((EditText) wizard.findViewById(R.id.recurrent_limit)).setText("500");
        wizard.findViewById(R.id.btn_right).performClick();
        wizard.findViewById(R.id.btn_right).performClick();
        idle();

        // The saved plan is summarised with its limit in megabytes and its billing day, here
        // "Monthly, 500 MB, billing day 1".
        assertEquals("Monthly, 500 MB, billing day 1", text(R.id.home_plan_settings_label));
    }

    @Test
    public void enterInTheLimitFieldGoesOnOnePageOnly() {
        settings.findViewById(R.id.home_plan_settings).performClick();
        Dialog wizard = ShadowDialog.getLatestDialog();
        wizard.findViewById(R.id.radiobtn_type_recurrent).performClick();
        wizard.findViewById(R.id.btn_right).performClick();
        EditText limit = (EditText) wizard.findViewById(R.id.recurrent_limit);
        limit.setText("500");
        // A full Enter key press, down then up, is expected to advance the wizard by exactly one
        // page, to the page whose right button reads finish, without saving the plan.
        limit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        limit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();

        assertTrue(wizard.isShowing());
        assertEquals(settings.getString(R.string.btn_finish), ((TextView) wizard.findViewById(R.id.btn_right)).getText().toString());
        assertEquals("Not set", text(R.id.home_plan_settings_label));
    }

    @Test
    public void thresholdsMustDifferAndAreSavedPerNetwork() {
        settings.findViewById(R.id.home_notification_settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.notif_1).findViewById(R.id.value)).setText("50");
        ((EditText) dialog.findViewById(R.id.notif_2).findViewById(R.id.value)).setText("50");
        dialog.findViewById(R.id.btn_set).performClick();
        // Two thresholds of 50 are rejected with a toast, and the dialog must stay open so the
        // values can be corrected.
        assertEquals("Each notification needs a different value", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.notif_2).findViewById(R.id.value)).setText("80");
        dialog.findViewById(R.id.btn_set).performClick();
        // Runs the pending work of the save so the stored rules, the row label and the broadcasts
        // can be checked.
        idle();

        // The second rule, at index 1, holds the corrected 80, and saving is expected to broadcast
        // PROCESS_PLAN_RULES.
        assertEquals(80, NotificationController.getNotificationRules(resolver(), NetworkType.HOME).get(1).threshold);
        assertEquals("Notify at 50 MB, 80 MB", text(R.id.home_notification_settings_label));
        assertTrue(broadcasts().contains("com.velnovel.android.mdmpaid.PROCESS_PLAN_RULES"));
    }

    @Test
    public void theMonitoringBoxesTurnTheirSectionsOnAndTheWifiPeriodIsSaved() {
        // The roaming plan row stays disabled until its monitoring box is checked; setChecked
        // fires the listener, which both enables the row and stores the state.
        assertFalse(settings.findViewById(R.id.roaming_plan_settings).isEnabled());
        ((CheckBox) settings.findViewById(R.id.chk_roaming_enabled)).setChecked(true);
        assertTrue(settings.findViewById(R.id.roaming_plan_settings).isEnabled());
        assertTrue(PlanController.isCheckBoxChecked(resolver(), NetworkType.ROAMING));

        ((CheckBox) settings.findViewById(R.id.chk_wifi_enabled)).setChecked(true);
        assertTrue(PlanController.isCheckBoxChecked(resolver(), NetworkType.WIFI));
        settings.findViewById(R.id.wifi_settings).performClick();
        Dialog alignment = ShadowDialog.getLatestDialog();
        // Choosing billing-day alignment is saved as CycleMode.BILLING_DAY and labelled "Home plan
        // billing period".
        alignment.findViewById(R.id.radiobtn_alignment_billing_day).performClick();
        alignment.findViewById(R.id.btn_set).performClick();
        idle();

        assertEquals(CycleMode.BILLING_DAY, ContextStore.getWifiAlignment(resolver()));
        assertEquals("Home plan billing period", text(R.id.wifi_settings_label));
        ((CheckBox) settings.findViewById(R.id.chk_roaming_enabled)).setChecked(false);
        assertFalse(settings.findViewById(R.id.roaming_plan_settings).isEnabled());
    }

    @Test
    public void turningTheNotificationOffAsksFirstAndTheReporterBoxTellsTheEngine() {
        CheckBox notification = (CheckBox) settings.findViewById(R.id.chk_notif_enabled);
        assertTrue(notification.isChecked());
        // Unchecking the box only opens a confirmation dialog; the stored setting stays on until
        // the positive button is pressed.
        notification.setChecked(false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn off the notification?", String.valueOf(shadowOf(ask).getTitle()));
        assertTrue(ContextStore.isNotifCheckBoxChecked(resolver()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ContextStore.isNotifCheckBoxChecked(resolver()));

        CheckBox reporter = (CheckBox) settings.findViewById(R.id.chk_reporter_enabled);
        // Switching the reporter on and then off must broadcast ENABLE_REPORTER before
        // DISABLE_REPORTER.
        reporter.setChecked(true);
        reporter.setChecked(false);
        List<String> sent = broadcasts();
        assertTrue(sent.indexOf("com.velnovel.android.mdmpaid.ENABLE_REPORTER") < sent.indexOf("com.velnovel.android.mdmpaid.DISABLE_REPORTER"));
    }

    @Test
    public void backupResultsShowAndTheRestoreListImportsTheChosenBackup() throws Exception {
        // A backup success event carrying the file name is expected to show a result dialog naming
        // that file.
        AppEvents.backupSuccessEvent.emit("1300000000000_mdm.db");
        idle();
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Backup done", String.valueOf(shadowOf(result).getTitle()));
        assertEquals("Saved to 1300000000000_mdm.db", String.valueOf(shadowOf(result).getMessage()));
        AppEvents.importFailEvent.emit("x_mdm.db");
        idle();
        assertEquals("Could not restore x_mdm.db", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // The backup directory holds one .db file and one text file; the restore list is expected
        // to offer only the .db file.
        File backups = new File(Environment.getExternalStorageDirectory(), ContextStore.getBackupDirPath());
        backups.mkdirs();
        new File(backups, "1300000000000_mdm.db").createNewFile();
        new File(backups, "notes.txt").createNewFile();
        // Dialog id 7 is expected to be the restore dialog holding restore_list.
        settings.showDialog(7);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.restore_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);

        // Choosing the entry must send REQUEST_IMPORT as the latest broadcast, with the chosen
        // file name as import_file, and hide the backup and restore group.
        Intent request = shadowOf((Application) context()).getBroadcastIntents().get(shadowOf((Application) context()).getBroadcastIntents().size() - 1);
        assertEquals("com.velnovel.android.mdmcommon.REQUEST_IMPORT", request.getAction());
        assertEquals("1300000000000_mdm.db", request.getStringExtra("import_file"));
        assertEquals(View.GONE, settings.findViewById(R.id.backup_restore_group).getVisibility());
    }
}
