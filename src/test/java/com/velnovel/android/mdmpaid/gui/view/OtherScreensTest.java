/*
 * Robolectric tests for the secondary screens: the last-days charts, the about page, the block
 * list and the app selection list, plus one plain test of TrafficDataForLastDays. Each test starts
 * from a freshly initialized provider and seeds what it needs by writing plan stats through the
 * provider or by inserting app_list rows directly. Results are read back from the views or from
 * the provider's tables, either through a content URI or through TestApp.first.
 */
package com.velnovel.android.mdmpaid.gui.view;

import static com.velnovel.android.mdmpaid.TestApp.first;
import static com.velnovel.android.mdmpaid.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PlanConstants.NetworkType;
import com.velnovel.android.mdm.usage.TrafficDataForLastDays;
import com.velnovel.android.mdmpaid.R;
import com.velnovel.android.mdmpaid.TestApp;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;
import com.velnovel.android.mdmpaid.engine.RuleRecord;
import com.velnovel.android.mdmpaid.gui.view.views.UsageBarChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private MbmContentProvider provider;

    @Before
    public void setUp() {
        provider = TestApp.startProvider();
        provider.initialize();
    }

    /**
     * Inserts one exposed app_list row whose package name is built from the lowercased display
     * name, so "Video" becomes com.example.video.
     */
    private static void app(int uid, String name) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("app_name", name);
        values.put("package_name", "com.example." + name.toLowerCase());
        values.put("exposed", 1);
        MbmContentProvider.getDatabaseHelper().getWritableDatabase().insert("app_list", null, values);
    }

    @Test
    public void lastDaysShowsTheDailyChartsAndCloses() {
        // Seeds three days of plan stats for plan 1: today 1 MB, yesterday 2 MB and two days ago 3
        // MB, each day being 86400000 ms earlier than the one after it.
        for (int daysAgo = 0; daysAgo < 3; daysAgo++) {
            RuleRecord r = new RuleRecord();
            r.date = new CalendarDate(System.currentTimeMillis() - daysAgo * 86400000L, '\0').toDateString();
            r.planId = 1;
            r.downBytes = (daysAgo + 1) * 1024 * 1024;
            r.ssid = "";
            provider.writePlanStats(r, MbmContentProvider.getDatabaseHelper(), true);
        }
        LastDaysActivity lastDays = Robolectric.buildActivity(LastDaysActivity.class).setup().get();

        // The header must read "Last N days" for any whole number N, so the test does not fix the
        // window length.
        assertTrue(((TextView) lastDays.findViewById(R.id.header_text)).getText().toString().matches("Last \\d+ days"));
        assertTrue(((FrameLayout) lastDays.findViewById(R.id.layout_bar_chart)).getChildAt(0) instanceof UsageBarChart);
        // The same menu item as on the dashboard is expected to flip this screen's chart flipper
        // to child 1.
        shadowOf(lastDays).clickMenuItem(android.view.Menu.FIRST + 100);
        assertEquals(1, ((ViewFlipper) lastDays.findViewById(R.id.flipper)).getDisplayedChild());
        lastDays.findViewById(R.id.go_back).performClick();
        assertTrue(lastDays.isFinishing());
    }

    @Test
    public void theLastDaysTotalsCountEachDayOnceWhenRecalculated() {
        CalendarDate end = CalendarDate.today();
        CalendarDate begin = end.clone();
        // The range runs from two days before today through today, three days in all.
        begin.addDays(-2);
        TrafficDataForLastDays days = new TrafficDataForLastDays();
        days.addQuantity(end.getYear(), end.getMonth(), end.getDayOfMonth(), 1000, NetworkType.HOME);
        days.recalculate(begin, end);
        // A second quantity is added for the same day after the first recalculate; if recalculate
        // counted the already-summed 1000 again, the total would be 2500 instead of 1000 + 500 =
        // 1500.
        days.addQuantity(end.getYear(), end.getMonth(), end.getDayOfMonth(), 500, NetworkType.HOME);
        days.recalculate(begin, end);

        assertEquals(1500, days.getTotal(NetworkType.HOME));
        // Only one day has data, so the peak day total equals the overall total.
        assertEquals(1500, days.getPeakTotal());
    }

    @Test
    public void aboutShowsTheVersionAndTheDeviceId() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
        assertTrue(text, text.contains("Version 1.0.1"));
        // The shown ID must match the guid value stored in the provider's settings.
        assertTrue(text, text.contains("ID: " + MbmContentProvider.getSetting("guid")));
    }

    /** The uid of the first block rule of a plan mode, as the screen reads them back. */
    private static String blockedUid(int mode) {
        // Queries the app_rules of one plan mode by content URI; the cursor is closed in finally,
        // and null is returned when the mode has no rule.
        android.database.Cursor rules = TestApp.resolver().query(android.net.Uri.parse(TestApp.CONTENT + "plan_mode/" + mode + "/app_rules"),
                null, null, null, null);
        try {
            return rules.moveToFirst() ? rules.getString(rules.getColumnIndex("uid")) : null;
        } finally {
            rules.close();
        }
    }

    @Test
    public void theBlockListSavesAndRemovesHomeRules() {
        app(10100, "Video");
        // The block list is expected to show the single seeded app as its first row.
        MbmAppEnfInfoActivity block = Robolectric.buildActivity(MbmAppEnfInfoActivity.class).setup().get();
        ListView list = (ListView) block.findViewById(R.id.appenf_list);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("Video", ((TextView) row.findViewById(R.id.AppName)).getText().toString());

        ((CheckBox) row.findViewById(R.id.BlockCheckBox3GHOME)).performClick();
        // Ticking the home 3G box and pressing the right button saves a rule only under plan mode
        // 1, so mode 3 must stay empty.
        block.findViewById(R.id.button_right).performClick();
        idle();
        assertEquals("10100", blockedUid(1));
        assertNull(blockedUid(3));

        // The row is rebuilt from the adapter so its box reflects the saved state; a second click
        // unticks it, and saving again must remove the rule.
        row = (ViewGroup) list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(R.id.BlockCheckBox3GHOME)).performClick();
        block.findViewById(R.id.button_right).performClick();
        idle();
        assertNull(blockedUid(1));
    }

    @Test
    public void eachSelectionBoxWritesThatAppsExposedFlag() {
        app(10100, "Video");
        app(10101, "Maps");
        MbmAppInfoSelect select = Robolectric.buildActivity(MbmAppInfoSelect.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.appselect_list);
        assertEquals(2, list.getAdapter().getCount());

        // Rows are matched by name rather than by position, so the test does not depend on the
        // list's order.
        for (int i = 0; i < 2; i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            if ("Maps".equals(((TextView) row.findViewById(R.id.AppNameSelect)).getText().toString())) {
                ((CheckBox) row.findViewById(R.id.selectCheckBox)).performClick();
            }
        }
        // Clicking the Maps box is expected to write exposed = 0 straight away, with no save step,
        // while Video keeps its 1.
        assertEquals("0", first("app_list", new String[] { "exposed" }, "uid=10101"));
        assertEquals("1", first("app_list", new String[] { "exposed" }, "uid=10100"));
    }
}
