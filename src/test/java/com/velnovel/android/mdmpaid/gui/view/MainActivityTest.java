/*
 * Robolectric tests that drive MainActivity, the dashboard, against a content provider started
 * fresh before each test. Each test seeds data through PlanController, TestApp helpers or direct
 * table inserts, then builds the activity with setup() so it runs through its lifecycle. It then
 * clicks views or emits app events, and asserts on the rendered panel text, the stored plan or the
 * broadcasts recorded by the application shadow. idle() runs the pending main-looper work between
 * an action and the checks that depend on it.
 */
package com.velnovel.android.mdmpaid.gui.view;

import static com.velnovel.android.mdmpaid.TestApp.context;
import static com.velnovel.android.mdmpaid.TestApp.idle;
import static com.velnovel.android.mdmpaid.TestApp.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnovel.android.mdm.codes.PlanController;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.Plan;
import com.velnovel.android.mdm.plan.PlanConstants.PlanNetwork;
import com.velnovel.android.mdm.plan.PlanConstants.PlanType;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.TestApp;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One megabyte as 1024 * 1024 = 1048576 bytes, held as a long so products like 500 * MB
     * (524288000) are computed in long arithmetic; the screens render such amounts as "500 MB".
     */
    private static final long MB = 1024 * 1024;
    private MbmContentProvider provider;

    @Before
    public void setUp() {
        // The provider is started and initialized before every activity is built, so the screens
        // find their tables and settings already in place.
        provider = TestApp.startProvider();
        provider.initialize();
    }

    /**
     * Writes one appstats row directly through the provider's database helper, bypassing the
     * content resolver, always under plan_id 1 with every byte counted as download and 0 upload;
     * date takes the format CalendarDate.toDateString produces.
     */
    private void appUsage(String pkg, String name, long bytes, String date) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("date", date);
        v.put("plan_id", 1);
        v.put("package_name", pkg);
        v.put("app_name", name);
        v.put("bytes_dl", bytes);
        v.put("bytes_ul", 0);
        MbmContentProvider.getDatabaseHelper().getWritableDatabase().insert("appstats", null, v);
    }

    /**
     * Reads the used-data text of one plan panel; page is the child index in flipper_plans, where
     * these tests use 0 for the home panel and 1 for the roaming panel.
     */
    private static String usedText(MainActivity main, int page) {
        View panel = ((ViewFlipper) main.findViewById(R.id.flipper_plans)).getChildAt(page);
        return ((TextView) panel.findViewById(R.id.text_used)).getText().toString();
    }

    @Test
    public void showsTheSavedPlansUsageAndDaysLeft() {
        PlanController.setPlan(resolver(), PlanNetwork.HOME, new Plan(PlanType.RECURRENT, 500 * MB, 1, 0, null, -1));
        // Seeds 120 MB against plan id 1 for today, so the home panel must read 120 of the plan's
        // 500 MB.
        TestApp.usageToday(1, 120 * MB);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String text = usedText(main, 0);
        assertTrue(text, text.startsWith("120 of 500 MB used, "));
        // The days-left tail depends on today's date relative to the billing day, so both the
        // plural and the singular "1 day left" form are accepted.
        assertTrue(text, text.endsWith("days left") || text.endsWith("1 day left"));
        boolean guiOpen = false;
        // Scans every broadcast the application sent; the dashboard is expected to have announced
        // GUI_OPEN while being set up.
        for (Intent sent : shadowOf((Application) context()).getBroadcastIntents()) {
            guiOpen |= "com.velnovel.android.mdmpaid.GUI_OPEN".equals(sent.getAction());
        }
        assertTrue(guiOpen);
    }

    @Test
    public void switchesPagesAndTogglesBarAndPie() {
        // Turning roaming monitoring on gives the flipper a second page, while Wi-Fi stays off, so
        // its tab is expected to be GONE.
        PlanController.setCheckBoxState(resolver(), com.velnovel.android.mdm.plan.PlanConstants.NetworkType.ROAMING, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewFlipper plans = (ViewFlipper) main.findViewById(R.id.flipper_plans);
        assertEquals(View.GONE, main.findViewById(R.id.tab_wifi).getVisibility());

        // Clicking the roaming tab must flip to child 1 and swap the marker drawables, which are
        // compared by the resource id each drawable was created from.
        main.findViewById(R.id.tab_roaming).performClick();
        idle();
        assertEquals(1, plans.getDisplayedChild());
        assertEquals(R.drawable.tab_marker_selected, shadowOf(((android.widget.ImageView) main.findViewById(R.id.tab_roaming_marker)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.tab_marker, shadowOf(((android.widget.ImageView) main.findViewById(R.id.tab_home_marker)).getDrawable()).getCreatedFromResId());

        // The menu item at Menu.FIRST + 100 toggles the chart flipper of the shown page only: the
        // roaming page moves to child 1 while the home page stays at 0, and a second click returns
        // to 0.
        shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 100);
        ViewFlipper charts = (ViewFlipper) plans.getChildAt(1).findViewById(R.id.flipper_charts);
        assertEquals(1, charts.getDisplayedChild());
        assertEquals(0, ((ViewFlipper) plans.getChildAt(0).findViewById(R.id.flipper_charts)).getDisplayedChild());
        shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 100);
        assertEquals(0, charts.getDisplayedChild());
    }

    @Test
    public void thePlanWizardOpenedFromTheDashboardSavesAPlanItThenShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = ((ViewFlipper) main.findViewById(R.id.flipper_plans)).getChildAt(0);
        // The configure button of the home panel opens the plan wizard, picked up as the latest
        // dialog.
        home.findViewById(R.id.btn_configure_settings).performClick();
        Dialog wizard = ShadowDialog.getLatestDialog();

        // Wizard path: choose recurrent, go on, type the limit in megabytes, then press the right
        // button twice more to reach and press finish; 300 is stored as 300 * MB.
        wizard.findViewById(R.id.radiobtn_type_recurrent).performClick();
        wizard.findViewById(R.id.btn_right).performClick();
        ((EditText) wizard.findViewById(R.id.recurrent_limit)).setText("300");
        wizard.findViewById(R.id.btn_right).performClick();
        wizard.findViewById(R.id.btn_right).performClick();
        // Lets the save and the dashboard refresh run before the plan and panel are checked.
        idle();

        Plan plan = PlanController.getCurrentPlan(resolver(), PlanNetwork.HOME);
        assertEquals(300 * MB, plan.getAmount());
        // No usage was seeded, so the panel starts at 0 of the new limit.
        assertTrue(usedText(main, 0), usedText(main, 0).startsWith("0 of 300 MB used"));
    }

    @Test
    public void addUsedDataCountsTheDataUsedBeforeInstall() {
        PlanController.setPlan(resolver(), PlanNetwork.HOME, new Plan(PlanType.RECURRENT, 500 * MB, 1, 0, null, -1));
        TestApp.usageToday(1, 120 * MB);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = ((ViewFlipper) main.findViewById(R.id.flipper_plans)).getChildAt(0);
        // With a plan in place, the add-used button is expected to be visible on the home panel.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_add_used).getVisibility());

        home.findViewById(R.id.btn_add_used).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.value)).setText("50");
        add.findViewById(R.id.btn_set).performClick();
        idle();

        assertEquals(50 * MB, PlanController.getCurrentPlan(resolver(), PlanNetwork.HOME).getOverage());
        assertTrue(usedText(main, 0), usedText(main, 0).startsWith("170 of 500 MB used"));
    }

    @Test
    public void anAppRowOpensThatAppsHistoryByMonth() {
        CalendarDate lastMonth = new CalendarDate();
        // Two rows for the same package are inserted, one dated today and one a month earlier.
        lastMonth.addMonths(-1);
        appUsage("com.example.video", "Video", 30 * MB, new CalendarDate().toDateString());
        appUsage("com.example.video", "Video", 10 * MB, lastMonth.toDateString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView apps = (ListView) ((ViewFlipper) main.findViewById(R.id.flipper_plans)).getChildAt(0).findViewById(R.id.apps_bar);
        // The dashboard is expected to list the package as a single row.
        assertEquals(1, apps.getAdapter().getCount());

        // Passing null as convertView makes the adapter build a fresh row view.
        View row = apps.getAdapter().getView(0, null, apps);
        // an app with no icon of its own shows the default one
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.apps_bar_item_icon)).getDrawable());
        row.performClick();
        // The click is expected to start AppHistoryActivity; the captured intent is then used to
        // build that activity with the same extras.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AppHistoryActivity.class.getName(), opened.getComponent().getClassName());
        AppHistoryActivity history = Robolectric.buildActivity(AppHistoryActivity.class, opened).setup().get();

        assertEquals("Video", history.getTitle().toString());
        // At least two history entries are expected, matching the two months that have usage.
        assertTrue(history.getListAdapter().getCount() >= 2);
    }

    @Test
    public void theRegisterPromptSendsTheTypedEmail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Emitting 3 on dialogEvent is expected to show the register prompt, an AlertDialog whose
        // only content view is an EditText.
        com.velnovel.android.mdm.events.AppEvents.dialogEvent.emit(3);
        idle();
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = (EditText) shadowOf(prompt).getView();
        email.setText("user@example.org");
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent sent = null;
        // Keeps the last REGISTER broadcast, so the assertions check the one sent by this click.
        for (Intent intent : shadowOf((Application) context()).getBroadcastIntents()) {
            if ("com.velnovel.android.mdmpaid.REGISTER".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertNotNull(sent);
        assertEquals("user@example.org", sent.getStringExtra("email"));
    }
}
