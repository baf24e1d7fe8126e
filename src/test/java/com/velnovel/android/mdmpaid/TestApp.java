package com.velnovel.android.mdmpaid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;



import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the app's provider created as Android does at process start, and reads of its data. */
public final class TestApp {

    public static final String CONTENT = "content://" + MbmContentProvider.AUTHORITY + "/";

    private TestApp() {
    }

    public static MbmContentProvider startProvider() {
        return Robolectric.setupContentProvider(MbmContentProvider.class, MbmContentProvider.AUTHORITY);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ContentResolver resolver() {
        return context().getContentResolver();
    }

    /** The first column of the first row the URI gives, or null. */
    public static String first(String path, String[] projection, String selection) {
        Cursor c = resolver().query(Uri.parse(CONTENT + path), projection, selection, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Today's total of a plan, as earlier samples left it. */
    public static void usageToday(int planId, long bytes) {
        com.velnovel.android.mdmpaid.engine.RuleRecord r = new com.velnovel.android.mdmpaid.engine.RuleRecord();
        r.date = new com.velnovel.android.mdm.plan.CalendarDate().toDateString();
        r.planId = planId;
        r.downBytes = bytes;
        r.ssid = "";
        MbmContentProvider.getInstance().writePlanStats(r, MbmContentProvider.getDatabaseHelper(), true);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
