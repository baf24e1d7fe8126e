/*
 * Drives the content provider directly, without the engine service, through the client-side
 * controllers: plans, notification rules, wifi alignment, app list flags, daily usage rows, SIM
 * workflows, backups and the licence check. Each test gets a provider from TestApp.startProvider,
 * and initialize must succeed before anything reads or writes. Results are read back through the
 * controllers and also through raw queries with first. Broadcasts the provider sends are checked
 * on the Robolectric application shadow.
 */
package com.velnovel.android.mdmpaid.engine;

import static com.velnovel.android.mdmpaid.TestApp.context;
import static com.velnovel.android.mdmpaid.TestApp.first;
import static com.velnovel.android.mdmpaid.TestApp.idle;
import static com.velnovel.android.mdmpaid.TestApp.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.codes.TrafficStatsQuery;
import com.velnovel.android.mdm.notifications.NotificationController;
import com.velnovel.android.mdm.notifications.NotificationController.NotificationRule;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.Plan;
import com.velnovel.android.mdm.plan.PlanConstants.CycleMode;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdm.plan.PlanConstants.PlanType;
import com.velnovel.android.mdm.plan.PlanConstants.ValueMode;
import com.velnovel.android.mdmpaid.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MbmContentProviderTest {

    /**
     * 1024 * 1024 is computed as an int and then stored as a long, so products such as 500 * MB
     * use long arithmetic.
     */
    private static final long MB = 1024 * 1024;
    private MbmContentProvider provider;

    /**
     * Each test gets a fresh provider; the assert stops the test at once if initialize reports
     * failure.
     */
    @Before
    public void setUp() {
        provider = TestApp.startProvider();
        assertTrue(provider.initialize());
    }

    /**
     * Returns the actions of all intents broadcast so far, in the order they were sent, so a test
     * can check that a call notified the engine.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf((Application) context()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Builds one day's usage row for a plan. snapDate and ssid are set to empty strings rather
     * than left null.
     */
    private static RuleRecord dayRow(int planId, String date, long dl, long ul) {
        RuleRecord r = new RuleRecord();
        r.date = date;
        r.planId = planId;
        r.downBytes = dl;
        r.upBytes = ul;
        r.snapDate = "";
        r.ssid = "";
        return r;
    }

    @Test
    public void savedPlanReadsBackWithItsStartDateAndBecomesCurrent() {
        // No current home plan exists until one is saved.
        assertNull(PlanController.getCurrentPlan(resolver(), PlanNetwork.HOME));

        assertTrue(PlanController.setPlan(resolver(), PlanNetwork.HOME, new Plan(PlanType.RECURRENT, 500 * MB, 5, 0, null, -1)));
        Plan plan = PlanController.getCurrentPlan(resolver(), PlanNetwork.HOME);
        assertEquals(500 * MB, plan.getAmount());
        assertEquals(5, plan.getBillingDay());
        // The stored start date must read back as the same millisecond value as a CalendarDate
        // built here with (byte) 0.
        assertEquals(new CalendarDate((byte) 0).getTimeMillis(), plan.getStartDate().getTimeMillis());
        assertTrue(broadcasts().contains("com.velnovel.android.mdmpaid.HOME_PLAN_INSERT"));

        // Replacing the plan by a prepaid one switches the current plan type and tells the engine
        assertTrue(PlanController.setPlan(resolver(), PlanNetwork.HOME, new Plan(PlanType.NONRECURRENT, 200 * MB, 0, 30, null, -1)));
        assertEquals(PlanType.NONRECURRENT, PlanController.getCurrentPlan(resolver(), PlanNetwork.HOME).getType());
        assertTrue(PlanController.setPlan(resolver(), PlanNetwork.HOME, new Plan(PlanType.NONRECURRENT, 300 * MB, 0, 30, null, -1)));
        assertTrue(broadcasts().contains("com.velnovel.android.mdmpaid.PLAN_CHANGE"));
        // The latest save replaces the earlier one, so the amount reads 300 MB, not 200 MB.
        assertEquals(300 * MB, PlanController.getCurrentPlan(resolver(), PlanNetwork.HOME).getAmount());
    }

    @Test
    public void notificationRulesRoundTripAndAskTheEngineToApplyThem() {
        List<NotificationRule> rules = new ArrayList<NotificationRule>();
        for (int threshold : new int[] { 50, 80 }) {
            NotificationRule rule = new NotificationRule();
            rule.type = ValueMode.QUANTITY;
            rule.threshold = threshold;
            rules.add(rule);
        }
        // The trailing null entry is stored as well: it reads back as null at index 2, and the
        // home network, which gets no rules here, reads back with a null first entry.
        rules.add(null);
        NotificationController.setNotificationRules(context(), NetworkType.ROAMING, rules, ValueMode.QUANTITY);

        List<NotificationRule> read = NotificationController.getNotificationRules(resolver(), NetworkType.ROAMING);
        assertEquals(50, read.get(0).threshold);
        assertEquals(80, read.get(1).threshold);
        assertNull(read.get(2));
        assertNull(NotificationController.getNotificationRules(resolver(), NetworkType.HOME).get(0));
        assertTrue(broadcasts().contains("com.velnovel.android.mdmpaid.PROCESS_PLAN_RULES"));
    }

    @Test
    public void wifiAlignmentIsOneValueForTheScreensAndTheRuleEngine() {
        assertEquals(CycleMode.CALENDAR, ContextStore.getWifiAlignment(resolver()));
        // The provider's static getter gives the same setting as a string: CALENDAR maps to
        // "calender" and BILLING_DAY to "mobile".
        assertEquals("calender", MbmContentProvider.getWifiAlignment());

        ContextStore.setWifiAlignment(resolver(), CycleMode.BILLING_DAY);
        assertEquals(CycleMode.BILLING_DAY, ContextStore.getWifiAlignment(resolver()));
        assertEquals("mobile", MbmContentProvider.getWifiAlignment());
    }

    @Test
    public void exposedFlagsSurviveAReloadOfTheInstalledApps() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.video";
        // The package goes into the shadow package manager first, so createInstance finds it. Its
        // uid is then looked up rather than assumed.
        shadowOf(context().getPackageManager()).installPackage(app);
        AppInfo.createInstance(context());
        String uid = first("app_list", new String[] { "uid" }, "package_name='com.example.video'");
        assertEquals("com.example.video", first("app_list_exposed", new String[] { "package_name" }, "uid=" + uid));

        ContentValues hidden = new ContentValues();
        hidden.put("exposed", 0);
        // An update through the single-app URI must change exactly one row.
        assertEquals(1, resolver().update(Uri.parse(TestApp.CONTENT + "app_list/" + uid), hidden, null, null));
        // Reload, restore and flush run in this order to rebuild the list. The checks below show
        // the stored flag survives it: exposed stays 0, and the app stays out of app_list_exposed.
        AppInfo.reloadApps(context());
        AppInfo.restoreAppState(context());
        AppInfo.flushApps();

        assertEquals("0", first("app_list", new String[] { "exposed" }, "uid=" + uid));
        assertNull(first("app_list_exposed", new String[] { "uid" }, "uid=" + uid));
    }

    @Test
    public void usageIsSummedPerNetworkWithOneRowPerPlanAndDay() {
        String today = new CalendarDate().toDateString();
        // With true, writes for the same plan and day add onto one row: plan 1 ends at 300 + 100 =
        // 400 down and 20 + 40 = 60 up.
        provider.writePlanStats(dayRow(1, today, 100, 20), MbmContentProvider.getDatabaseHelper(), true);
        provider.writePlanStats(dayRow(1, today, 300, 40), MbmContentProvider.getDatabaseHelper(), true);
        provider.writePlanStats(dayRow(2, today, 1000, 0), MbmContentProvider.getDatabaseHelper(), true);
        provider.writePlanStats(dayRow(3, today, 7, 0), MbmContentProvider.getDatabaseHelper(), true);
        // a location-only row keeps the day's totals
        provider.writePlanStats(dayRow(1, today, 0, 0), MbmContentProvider.getDatabaseHelper(), false);

        CalendarDate from = new CalendarDate((byte) 0);
        CalendarDate to = new CalendarDate((byte) 0);
        to.addDays(1);
        // 1340 is plan 1's 400 + 60 plus plan 2's 1000, so both directions and both of these plans
        // count for home; plan 3's 7 bytes make up the roaming total.
        assertEquals(1340, TrafficStatsQuery.getDataSum(resolver(), from, to, NetworkType.HOME));
        assertEquals(7, TrafficStatsQuery.getDataSum(resolver(), from, to, NetworkType.ROAMING));
        // Exactly one row for plan 1 confirms that the two true writes and the false write all
        // went into the same day row.
        assertEquals("1", first("planstats_home", new String[] { "COUNT(*)" }, "plan_id=1"));
    }

    @Test
    public void aSimWorkflowBecomesANotification() {
        // A subscriber id is stored first. Processing must turn the one queued workflow into a
        // single "New SIM card" notification and leave the workflows table empty.
        provider.setSetting("subscriber_id", "262011234567890");
        provider.queueSimWorkflow(2);
        provider.processSimWorkflow();
        idle();

        NotificationManager manager = (NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New SIM card", shadowOf(shown.get(0)).getContentTitle().toString());
        assertNull(first("workflows", null, null));
    }

    @Test
    public void aBackupRestoresTheDataItHeld() {
        PlanController.setPlan(resolver(), PlanNetwork.HOME, new Plan(PlanType.RECURRENT, 500 * MB, 5, 0, null, -1));
        provider.closeDatabase();
        provider.dumpDatabase("mdm/backup");
        // The last broadcast sent by the dump must be BACKUP_SUCCESS, and its import_file extra
        // names the file written under the backup directory.
        Intent done = shadowOf((Application) context()).getBroadcastIntents().get(broadcasts().size() - 1);
        assertEquals("com.velnovel.android.mdmcommon.BACKUP_SUCCESS", done.getAction());
        String file = done.getStringExtra("import_file");
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "mdm/backup/" + file).isFile());

        provider.initialize();
        // A 900 MB plan is saved after the dump, so the restore is seen to roll it back.
        PlanController.setPlan(resolver(), PlanNetwork.HOME, new Plan(PlanType.RECURRENT, 900 * MB, 5, 0, null, -1));
        // The database is closed before copyDatabase replaces it from the backup and is reopened
        // by initialize before it is read.
        provider.closeDatabase();
        assertTrue(provider.copyDatabase("mdm/backup", file));
        provider.initialize();

        assertEquals(500 * MB, PlanController.getCurrentPlan(resolver(), PlanNetwork.HOME).getAmount());
        // copyDatabase returns false when the named backup file does not exist.
        assertFalse(provider.copyDatabase("mdm/backup", "missing"));
    }

    @Test
    public void licensedOnlyWithALicenceThatHasNotExpired() {
        // A fresh provider is not licensed. The "licensed" setting "1" makes it licensed, but a
        // demo_expiry of yesterday makes isLicensed false again while the stored flag still reads
        // "1".
        assertFalse(provider.isLicensed());

        provider.setSetting("licensed", "1");
        assertTrue(provider.isLicensed());

        CalendarDate yesterday = new CalendarDate((byte) 0);
        yesterday.addDays(-1);
        provider.setSetting("demo_expiry", yesterday.toDateString());
        assertFalse(provider.isLicensed());
        assertEquals("1", ContextStore.getLicensed(resolver()));
    }
}
