/*
 * Shows one dashboard page per network type and keeps those pages in step with engine events.
 * Static AppEvents observables drive two observers: refresh events rebuild every page's data on
 * the UI thread, and dialog events pass an integer id to showDialog. onCreateDialog builds the
 * dialog once per id, and onPrepareDialog fills the plan wizard with the current usage on each
 * showing. The holders and data arrays are indexed by NetworkType ordinal and shared by refresh,
 * the dialogs and the menu. Menu and page-dependent actions always use the page the flipper
 * currently shows.
 */
package com.velnovel.android.mdmpaid.gui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.dialog.AddUsedDataDialog;
import com.velnovel.android.mdm.dialog.PlanWizardDialog;
import com.velnovel.android.mdm.events.AppEvents;
import com.velnovel.android.mdm.format.PlanFlipper;
import com.velnovel.android.mdm.format.PlanViewHolder;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdm.plan.PlanRefreshData;
import com.velnovel.android.mdm.plan.PlanUtils;
import com.velnovel.android.mdmpaid.R;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The dashboard: one page per network with its period, usage and apps, the dialogs its pages
 * ask for, the menu to the other screens, and the engine's prompts.
 */
public class MainActivity extends Activity {

    /**
     * Menu ids sit above Menu.FIRST so they do not collide with low item ids; the chart id doubles
     * as its own group id.
     */
    private static final int MENU_CHART = Menu.FIRST + 100;
    private static final int MENU_SETTINGS = Menu.FIRST + 101;
    private static final int MENU_LAST_DAYS = Menu.FIRST + 102;
    private static final int MENU_ABOUT = Menu.FIRST + 103;
    private static final int MENU_APP_RULES = Menu.FIRST + 104;
    private static final int MENU_APP_SELECT = Menu.FIRST + 105;

    /**
     * Both arrays are indexed by NetworkType.ordinal(); a null data slot means that network's data
     * could not be read.
     */
    private final PlanViewHolder[] holders = new PlanViewHolder[PlanConstants.networkTypeCount];
    private final PlanRefreshData[] data = new PlanRefreshData[PlanConstants.networkTypeCount];
    private final PlanFlipper planFlipper = new PlanFlipper(false, null, PlanConstants.networkTypeCount);
    private TextView headerText;

    /**
     * Observable notifies on whatever thread fired the event, so the view update is posted to the
     * UI thread.
     */
    private final Observer refreshObserver = new Observer() {
        public void update(Observable observable, Object value) {
            runOnUiThread(new Runnable() {
                public void run() {
                    refresh();
                }
            });
        }
    };

    /**
     * The event value must be an Integer dialog id; it becomes the id handled by onCreateDialog
     * and onPrepareDialog.
     */
    private final Observer eventObserver = new Observer() {
        public void update(Observable observable, final Object value) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showDialog((Integer) value);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        headerText = (TextView) findViewById(R.id.header_text);
        final ViewFlipper plansFlipper = (ViewFlipper) findViewById(R.id.flipper_plans);
        // Each holder binds the flipper child at its own ordinal, so the layout's child order must
        // match the NetworkType declaration order.
        for (NetworkType type : NetworkType.values()) {
            holders[type.ordinal()] = new PlanViewHolder(this, getResources(), type);
            holders[type.ordinal()].bindViews(plansFlipper.getChildAt(type.ordinal()));
        }
        // One selected and one unselected marker row per tab, matching the three tab ids and three
        // marker rows passed below.
        final int[][] selected = { { R.drawable.tab_marker_selected }, { R.drawable.tab_marker_selected }, { R.drawable.tab_marker_selected } };
        final int[][] unselected = { { R.drawable.tab_marker }, { R.drawable.tab_marker }, { R.drawable.tab_marker } };
        planFlipper.initWithIcons(findViewById(android.R.id.content), new int[] { R.id.tab_home, R.id.tab_roaming, R.id.tab_wifi },
                new int[][] { { R.id.tab_home_marker }, { R.id.tab_roaming_marker }, { R.id.tab_wifi_marker } }, selected, unselected, 0);

        // The same observer listens to all three refresh sources; each registration is removed in
        // onDestroy so the shared observables stop calling a destroyed activity.
        AppEvents.plansRefresh.addObserver(refreshObserver);
        AppEvents.usageRefresh.addObserver(refreshObserver);
        AppEvents.notificationsRefresh.addObserver(refreshObserver);
        AppEvents.dialogEvent.addObserver(eventObserver);

        // Tells the engine the screen is open; the engine's receiver starts the service if needed
        sendBroadcast(new Intent("com.velnovel.android.mdmpaid.GUI_OPEN"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made in other screens, such as settings,
        // while this one was hidden.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Removal mirrors the registrations in onCreate; a missed one would keep this activity
        // reachable and let it act after destruction.
        AppEvents.plansRefresh.deleteObserver(refreshObserver);
        AppEvents.usageRefresh.deleteObserver(refreshObserver);
        AppEvents.notificationsRefresh.deleteObserver(refreshObserver);
        AppEvents.dialogEvent.deleteObserver(eventObserver);
        super.onDestroy();
    }

    @Override
    public void onUserLeaveHint() {
        sendBroadcast(new Intent("com.velnovel.android.mdmpaid.REQUEST_WIDGET_UPDATE"));
        super.onUserLeaveHint();
    }

    /** Reads each network's period and usage again and shows them; unmonitored networks are hidden. */
    private void refresh() {
        for (NetworkType type : NetworkType.values()) {
            try {
                // Each network's data is rebuilt from the content resolver with today's date.
                data[type.ordinal()] = PlanRefreshData.create(getContentResolver(), type, CalendarDate.today(),
                        new CalendarDate((byte) 0), false);
            } catch (NullPointerException e) {
                data[type.ordinal()] = null;
            }
            holders[type.ordinal()].bindData(getResources(), data[type.ordinal()]);
        }
        final Vector<Integer> hidden = new Vector<Integer>();
        // Roaming and Wi-Fi pages are hidden when their checkbox is off; the home page is never
        // added to the hidden list.
        if (!PlanController.isCheckBoxChecked(getContentResolver(), NetworkType.ROAMING)) {
            hidden.add(PlanConstants.roamingOrdinal);
        }
        if (!PlanController.isCheckBoxChecked(getContentResolver(), NetworkType.WIFI)) {
            hidden.add(PlanConstants.wifiOrdinal);
        }
        planFlipper.setHiddenItems(hidden);
        // The header follows whichever page is current after the hidden items are applied.
        headerText.setText(holders[planFlipper.getCurrentIndex()].getHeaderText());
    }

    private long usageBytes(int ordinal) {
        // Returns 0 for a network whose data is null, so the wizard and settings receive a number
        // instead of failing.
        return data[ordinal] == null ? 0L : data[ordinal].getUsageBytes();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids come from dialogEvent; paired cases share a builder and differ only in network, for
        // example 45 gives HOME and 51 gives ROAMING.
        switch (id) {
        case 43:
        case 44:
            return new PlanWizardDialog(this);
        case 45:
        case 51: {
            final AddUsedDataDialog dialog = new AddUsedDataDialog(this);
            dialog.setPlanArea(id == 45 ? PlanNetwork.HOME : PlanNetwork.ROAMING);
            return dialog;
        }
        case 3: {
            final EditText email = new EditText(this);
            // The email field is captured by the button listener; its text is trimmed and sent in
            // a REGISTER broadcast only when the user confirms.
            return new AlertDialog.Builder(this).setTitle(R.string.register_title).setMessage(R.string.register_message)
                    .setView(email).setPositiveButton(R.string.btn_register, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent register = new Intent("com.velnovel.android.mdmpaid.REGISTER");
                            register.putExtra("email", email.getText().toString().trim());
                            sendBroadcast(register);
                        }
                    }).setNegativeButton(R.string.btn_cancel, null).create();
        }
        case 41:
            // Both answers go back to the engine as broadcasts, so this screen keeps no record of
            // the reporter choice.
            return new AlertDialog.Builder(this).setTitle(R.string.reporter_ask_title).setMessage(R.string.reporter_ask_message)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendBroadcast(new Intent("com.velnovel.android.mdmpaid.ENABLE_REPORTER"));
                        }
                    }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendBroadcast(new Intent("com.velnovel.android.mdmpaid.DISABLE_REPORTER"));
                        }
                    }).create();
        default: {
            final int message = noticeText(id);
            // A zero from noticeText means the id is unknown here, so the request goes to the base
            // Activity.
            if (message == 0) {
                return super.onCreateDialog(id);
            }
            return new AlertDialog.Builder(this).setMessage(message).setNeutralButton(R.string.btn_ok, null).create();
        }
        }
    }

    /** The text of each notice the engine sends: registration results, upgrade, import and storage. */
    private static int noticeText(int id) {
        // Zero works as the no-match value because Android never assigns 0 as a resource id.
        switch (id) {
        case 4:  return R.string.register_success;
        case 10: return R.string.register_fail;
        case 2:  return R.string.register_check_connection;
        case 7:  return R.string.register_over_limit;
        case 5:  return R.string.register_timeout;
        case 42: return R.string.upgrade_prompt;
        case 23: return R.string.uninstall_import;
        case 24: return R.string.uninstall_no_import;
        case 25: return R.string.memory_internal_full;
        case 26: return R.string.memory_external_full;
        default: return 0;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The wizard binds its views in onCreate; a host that creates dialogs only on show does it here
        dialog.create();
        // onCreateDialog runs only once per id, so the wizard's network and current usage are set
        // here on every showing; for example id 44 with no roaming data passes ROAMING and 0
        // bytes.
        switch (id) {
        case 43: ((PlanWizardDialog) dialog).refresh(PlanNetwork.HOME, usageBytes(PlanConstants.homeOrdinal)); break;
        case 44: ((PlanWizardDialog) dialog).refresh(PlanNetwork.ROAMING, usageBytes(PlanConstants.roamingOrdinal)); break;
        default: break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final PlanConstants.ChartStyle chartStyle = holders[planFlipper.getCurrentIndex()].getChartType();
        // The chart item's label and icon name the style the current page will switch to, taken
        // from that page's holder.
        final MenuItem chartItem = menu.add(MENU_CHART, MENU_CHART, 0, PlanUtils.getChartToggleLabel(getResources(), chartStyle));
        chartItem.setIcon(PlanUtils.getChartToggleIcon(chartStyle));
        menu.add(0, MENU_SETTINGS, 1, R.string.menu_settings);
        menu.add(0, MENU_LAST_DAYS, 2, R.string.menu_last_days);
        menu.add(0, MENU_APP_RULES, 3, R.string.menu_app_rules);
        menu.add(0, MENU_APP_SELECT, 4, R.string.menu_app_select);
        menu.add(0, MENU_ABOUT, 5, R.string.menu_about);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The page may have changed since the menu was made
        final PlanConstants.ChartStyle chartStyle = holders[planFlipper.getCurrentIndex()].getChartType();
        menu.findItem(MENU_CHART).setTitle(PlanUtils.getChartToggleLabel(getResources(), chartStyle));
        menu.findItem(MENU_CHART).setIcon(PlanUtils.getChartToggleIcon(chartStyle));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Only the current page's chart style changes, and the item is updated at once so the open
        // menu shows the new toggle.
        case MENU_CHART: {
            final PlanViewHolder holder = holders[planFlipper.getCurrentIndex()];
            holder.toggleChartType();
            item.setTitle(PlanUtils.getChartToggleLabel(getResources(), holder.getChartType()));
            item.setIcon(PlanUtils.getChartToggleIcon(holder.getChartType()));
            break;
        }
        case MENU_SETTINGS: {
            final Intent settings = new Intent(this, SettingsActivity.class);
            // Usage for home and roaming is passed as bytes, zero where a network's data is null.
            settings.putExtra("DataHomeConsumed", usageBytes(PlanConstants.homeOrdinal));
            settings.putExtra("DataRoamingConsumed", usageBytes(PlanConstants.roamingOrdinal));
            startActivity(settings);
            break;
        }
        case MENU_LAST_DAYS: startActivity(new Intent(this, LastDaysActivity.class)); break;
        case MENU_ABOUT: startActivity(new Intent(this, AboutActivity.class)); break;
        case MENU_APP_RULES: startActivity(new Intent(this, MbmAppEnfInfoActivity.class)); break;
        case MENU_APP_SELECT: startActivity(new Intent(this, MbmAppInfoSelect.class)); break;
        default: break;
        }
        // Every selection is reported as handled, including ids this switch does not match.
        return true;
    }
}
