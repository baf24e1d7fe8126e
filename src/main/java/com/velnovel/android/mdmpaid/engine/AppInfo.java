package com.velnovel.android.mdmpaid.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.mdm.constants.Intervals;
import com.velnovel.android.mdm.plan.CalendarDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Per-app traffic tracker: credits each sampled delta to the package in the foreground under the
 * current plan, into hourly appstats rows, and keeps app_list filled from the installed packages
 * with the exposed flags the user set. Traffic with no known foreground app goes to the "other"
 * package that the dashboard shows as one row.
 */
public final class AppInfo {

    /** Plan (mode) id the next credited bytes belong to */
    static int planId = -1;
    /** Roaming state of the credited bytes */
    static boolean roamingFlag = false;
    static int mode = 0;
    /** Active interface: -1 none, 0 Wi-Fi, 1 mobile, 2 WiMax */
    static int activeType = -1;

    private static final String OTHER_PACKAGE = "__velnovel_mbm_pkg_name_for_other__";
    private static final String OTHER_NAME = "Other";

    private static AppInfo instance = null;
    private static String activePackage = OTHER_PACKAGE;
    /** The installed apps as reloadApps found them: uid, name, package, exposed */
    private static List<Object[]> apps = new ArrayList<Object[]>();

    private final Context context;
    private final HashMap<String, String> names = new HashMap<String, String>();

    private AppInfo(Context context) {
        this.context = context;
    }

    public static AppInfo getInstance(Context context) {
        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }

    /** Builds the tracker afresh from the installed apps and the database. */
    public static AppInfo createInstance(Context context) {
        instance = new AppInfo(context.getApplicationContext());
        reloadApps(context);
        restoreAppState(context);
        flushApps();
        return instance;
    }

    private static SQLiteDatabase db() {
        return MbmContentProvider.getDatabaseHelper().getWritableDatabase();
    }

    /** Reads the installed apps; every one starts exposed. */
    public static void reloadApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<Object[]> found = new ArrayList<Object[]>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            CharSequence label = pm.getApplicationLabel(app);
            found.add(new Object[] { app.uid, label == null ? app.packageName : label.toString(), app.packageName, 1 });
        }
        apps = found;
    }

    /** Takes the exposed flags the user already set over to the reloaded apps. */
    public static void restoreAppState(Context context) {
        Cursor c = db().rawQuery("SELECT uid, exposed FROM app_list", null);
        try {
            HashMap<Integer, Integer> exposed = new HashMap<Integer, Integer>();
            while (c.moveToNext()) {
                exposed.put(c.getInt(0), c.getInt(1));
            }
            for (Object[] app : apps) {
                Integer flag = exposed.get(app[0]);
                if (flag != null) {
                    app[3] = flag;
                }
            }
        } finally {
            c.close();
        }
    }

    /** Writes the app list. */
    public static void flushApps() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("app_list", null, null);
            for (Object[] app : apps) {
                db.execSQL("INSERT OR REPLACE INTO app_list (uid, app_name, package_name, exposed) VALUES (?, ?, ?, ?)", app);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (instance != null) {
            instance.names.clear();
        }
    }

    public static String getFallbackPackage() {
        return OTHER_PACKAGE;
    }

    public static String getCurrentPackageName() {
        return getFallbackPackage();
    }

    public static String getActivePackage() {
        return activePackage;
    }

    public static void setActivePackage(String packageName) {
        activePackage = packageName;
    }

    /** The screen went off: nothing is in the foreground any more. */
    public static void onScreenOff() {
        activePackage = OTHER_PACKAGE;
    }

    /** Drops the app rows older than the retained history. */
    public static void purgeBefore(long nowMillis) {
        String limit = new CalendarDate(nowMillis - Intervals.REPORT_HISTORY_SECONDS * 1000L, (byte) 0).toDateString();
        db().execSQL("DELETE FROM appstats WHERE DATE(date)<?", new Object[] { limit });
    }

    /** Credits the sampled delta to the foreground package, or to "other" while the screen is off. */
    public final int updateUsage(String foregroundPackage, UsageCounter delta, boolean firstUpdate) {
        return recordUsage(foregroundPackage, delta, false);
    }

    /** Adds the delta's bytes (downBytes, upBytes) to the package's row of this hour. */
    public final int recordUsage(String packageName, UsageCounter delta, boolean flag) {
        long down = delta.downBytes;
        long up = delta.upBytes;
        if (down + up <= 0) {
            return 0;
        }
        // the delta is credited once
        delta.downBytes = 0;
        delta.upBytes = 0;
        String pkg = packageName == null ? OTHER_PACKAGE : packageName;
        String hour = new SimpleDateFormat("yyyy-MM-dd HH:00:00", Locale.ENGLISH).format(new Date());
        SQLiteDatabase db = db();
        String[] key = new String[] { pkg, String.valueOf(planId), hour };
        Cursor row = db.rawQuery("SELECT rowid, bytes_dl, bytes_ul FROM appstats WHERE package_name=? AND plan_id=? AND date=?", key);
        try {
            if (row.moveToFirst()) {
                db.execSQL("UPDATE appstats SET bytes_dl=?, bytes_ul=? WHERE rowid=?",
                        new Object[] { row.getLong(1) + down, row.getLong(2) + up, row.getLong(0) });
                return 1;
            }
        } finally {
            row.close();
        }
        ContentValues values = new ContentValues();
        values.put("date", hour);
        values.put("plan_id", planId);
        values.put("package_name", pkg);
        values.put("app_name", nameOf(pkg));
        values.put("bytes_dl", down);
        values.put("bytes_ul", up);
        Cursor place = db.rawQuery("SELECT ssid, cell, country, operator FROM planstats WHERE plan_id=? ORDER BY date DESC LIMIT 1",
                new String[] { key[1] });
        try {
            boolean known = place.moveToFirst();
            values.put("ssid", known ? place.getString(0) : "");
            values.put("cell", known ? place.getInt(1) : 0);
            values.put("country", known ? place.getString(2) : "");
            values.put("operator", known ? place.getString(3) : "");
        } finally {
            place.close();
        }
        db.insert("appstats", null, values);
        return 1;
    }

    private String nameOf(String pkg) {
        if (OTHER_PACKAGE.equals(pkg)) {
            return OTHER_NAME;
        }
        String name = names.get(pkg);
        if (name == null) {
            try {
                PackageManager pm = context.getPackageManager();
                name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                name = pkg;
            }
            names.put(pkg, name);
        }
        return name;
    }

    /** Forgets the foreground app and the cached names. */
    public final void clearState() {
        activePackage = OTHER_PACKAGE;
        names.clear();
        instance = null;
    }
}
