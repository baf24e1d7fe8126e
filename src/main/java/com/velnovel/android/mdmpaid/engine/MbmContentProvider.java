/*
 * Keeps all of the engine's persistent state in one SQLite database and serves it two ways:
 * through content URIs that the UriMatcher sorts into codes for query, insert, update and delete,
 * and through static helpers that read and write the same tables directly. Settings and runtime
 * values share the context table as text key/value pairs, parsed into ints or booleans on read.
 * Plan codes 1 to 5 fall into home, roaming and Wi-Fi groups, which decide the planstats rows a
 * call sums, while rules are stored only under the group codes 1, 3 and 5. Writing a plan through
 * its URI makes it the active plan of its network and broadcasts the change; threshold rules are
 * marked executed when they fire and cleared when a new period starts. The static helpers reach
 * the database through the helper that onCreate builds, so they cannot run before the provider is
 * created.
 */
package com.velnovel.android.mdmpaid.engine;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;

import com.velnovel.android.mdm.constants.VersionCode;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PersistentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * The app's data store: one SQLite database behind the content URIs of the screens and the
 * static members the engine and the reporter call. Android creates it at process start, before
 * any receiver or service, and getInstance() hands out that instance.
 */
public class MbmContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnovel.android.mdmpaid.CONTENT_PROVIDER";
    /**
     * The file name in the app's database directory; dumpDatabase and copyDatabase copy this very
     * file, and every dump name ends with it.
     */
    private static final String DATABASE_NAME = "mdm.db";
    /** Where dumpDatabase(null) writes and copyDatabase(null, null) reads: the cross-flavour dump */
    private static final String DUMP_DIR = "mdm/dump";
    private static final String TAG = "MbmContentProvider";

    /**
     * The six planstats codes and the three appstats reporter codes are consecutive, in home,
     * roaming, Wi-Fi order, because query turns them into an AREAS index by subtraction;
     * renumbering them breaks that mapping.
     */
    private static final int CONTEXT = 1, PLAN = 2, RULE = 3, APP_RULES = 4, APP_RULE = 5, APP_LIST = 6,
            APP_LIST_EXPOSED = 7, APP_LIST_UID = 8, WORKFLOWS = 9, PLANSTATS = 10, PLANSTATS_HOME = 11,
            PLANSTATS_ROAM = 12, PLANSTATS_WIFI = 13, PLANSTATS_HOME_REPORTER = 14, PLANSTATS_ROAM_REPORTER = 15,
            PLANSTATS_WIFI_REPORTER = 16, APPSTATS = 17, APPSTATS_HOME_REPORTER = 18, APPSTATS_ROAM_REPORTER = 19,
            APPSTATS_WIFI_REPORTER = 20;

    /** plan_id values of each network: home 1 and 2, roaming 3 and 4, Wi-Fi 5 */
    private static final String[] AREAS = { "plan_id IN (1,2)", "plan_id IN (3,4)", "plan_id=5" };

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(AUTHORITY, "context/*", CONTEXT);
        // The number after plan_mode is the plan code, which becomes the plan_mode _id on insert.
        matcher.addURI(AUTHORITY, "plan_mode/#", PLAN);
        // The path segments here are plan_mode, plan code, rule, rule number, so index 1 is the
        // plan code and the last segment is the rule number.
        matcher.addURI(AUTHORITY, "plan_mode/#/rule/#", RULE);
        matcher.addURI(AUTHORITY, "plan_mode/#/app_rules", APP_RULES);
        matcher.addURI(AUTHORITY, "plan_mode/#/app_rule/#", APP_RULE);
        matcher.addURI(AUTHORITY, "app_list", APP_LIST);
        matcher.addURI(AUTHORITY, "app_list_exposed", APP_LIST_EXPOSED);
        // Taken by update only; query has no case for it and returns null.
        matcher.addURI(AUTHORITY, "app_list/#", APP_LIST_UID);
        matcher.addURI(AUTHORITY, "workflows", WORKFLOWS);
        matcher.addURI(AUTHORITY, "planstats", PLANSTATS);
        matcher.addURI(AUTHORITY, "planstats_home", PLANSTATS_HOME);
        matcher.addURI(AUTHORITY, "planstats_roam", PLANSTATS_ROAM);
        matcher.addURI(AUTHORITY, "planstats_wifi", PLANSTATS_WIFI);
        // The reporter variants return the same rows as their plain counterparts; query folds
        // their codes back onto the same areas by modulo.
        matcher.addURI(AUTHORITY, "planstats_home_reporter", PLANSTATS_HOME_REPORTER);
        matcher.addURI(AUTHORITY, "planstats_roam_reporter", PLANSTATS_ROAM_REPORTER);
        matcher.addURI(AUTHORITY, "planstats_wifi_reporter", PLANSTATS_WIFI_REPORTER);
        matcher.addURI(AUTHORITY, "appstats", APPSTATS);
        matcher.addURI(AUTHORITY, "appstats_home_reporter", APPSTATS_HOME_REPORTER);
        matcher.addURI(AUTHORITY, "appstats_roam_reporter", APPSTATS_ROAM_REPORTER);
        matcher.addURI(AUTHORITY, "appstats_wifi_reporter", APPSTATS_WIFI_REPORTER);
    }

    /**
     * Set by both the constructor and onCreate, so getInstance returns the provider as soon as
     * Android has built it.
     */
    private static MbmContentProvider instance = null;
    /**
     * Null until onCreate runs; every static accessor dereferences it through db().
     */
    private static DatabaseHelper helper = null;
    /**
     * Reflects the last initialize or closeDatabase call, not whether the helper currently holds
     * an open connection.
     */
    private static boolean initialized = false;

    /** The one database of the app, with its schema and the rows the update-only writers need */
    public static final class DatabaseHelper extends SQLiteOpenHelper {

        private final Context context;

        /**
         * The schema version is fixed at 1, so onCreate runs once for a new file and onUpgrade is
         * not called while the version stays 1.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
            this.context = context;
        }

        /**
         * Runs only when the database file does not exist yet, on the first getWritableDatabase
         * call.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // context holds every setting and runtime value as text under a unique name, so
            // putValue's INSERT OR REPLACE overwrites instead of adding a second row.
            db.execSQL("CREATE TABLE context (name TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE plan_mode (_id INTEGER PRIMARY KEY, data_limit INTEGER, data_limit_already_used INTEGER, "
                    + "bill_start_day INTEGER, valid_for_days INTEGER, start_date TEXT)");
            db.execSQL("CREATE TABLE rule (_id INTEGER PRIMARY KEY, plan_id INTEGER, rule_no INTEGER, enabled TEXT, "
                    + "threshold_type TEXT, threshold INTEGER, executed TEXT)");
            db.execSQL("CREATE TABLE app_rules (_id INTEGER PRIMARY KEY, plan_id INTEGER NOT NULL, uid INTEGER NOT NULL, "
                    + "trigger INTEGER NOT NULL, action INTEGER NOT NULL, threshold INTEGER NOT NULL, interval INTEGER NOT NULL, "
                    + "severity INTEGER NOT NULL, threshold_type TEXT NOT NULL)");
            // uid is the key, so AppInfo's INSERT OR REPLACE keeps one row per uid; when several
            // packages share a uid, the last one written stays.
            db.execSQL("CREATE TABLE app_list (uid INTEGER PRIMARY KEY, app_name TEXT NOT NULL, package_name TEXT NOT NULL, "
                    + "exposed INTEGER NOT NULL DEFAULT 1)");
            db.execSQL("CREATE TABLE workflows (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, type TEXT)");
            // planstats has no key: writePlanStats finds the day row by plan_id and DATE(date) and
            // inserts only when its update touched nothing.
            db.execSQL("CREATE TABLE planstats (date TEXT, plan_id INTEGER, bytes_dl INTEGER, bytes_ul INTEGER, "
                    + "loc_snap_date TEXT, active INTEGER, ssid TEXT, cell INTEGER, country TEXT, operator TEXT)");
            db.execSQL("CREATE TABLE appstats (date TEXT, plan_id INTEGER, package_name TEXT, app_name TEXT, "
                    + "bytes_dl INTEGER, bytes_ul INTEGER, ssid TEXT, cell INTEGER, country TEXT, operator TEXT)");
            db.execSQL("CREATE TABLE persisted_stats (interface_type TEXT PRIMARY KEY, bytes_dl INTEGER, bytes_ul INTEGER, plan_id INTEGER)");
            // e_existence_id starts at 0 for a fresh report row; resetReporterStats and
            // resetPolledStats set it to 1.
            db.execSQL("CREATE TABLE plan_report (plan_id INTEGER, sub_sha256 TEXT, datetime_st TEXT, datetime_fi TEXT, "
                    + "gmt_offset INTEGER, bytes_ul INTEGER, bytes_dl INTEGER, active INTEGER, ssid TEXT, cell_id INTEGER, "
                    + "operator_name TEXT, country_iso TEXT, e_existence_id INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE app_report (plan_id INTEGER, sub_sha256 TEXT, app_name TEXT, app_human_name TEXT, "
                    + "datetime_st TEXT, datetime_fi TEXT, gmt_offset INTEGER, bytes_ul INTEGER, bytes_dl INTEGER, ssid TEXT, "
                    + "cell_id INTEGER, operator_name TEXT, country_iso TEXT, e_existence_id INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE commands (datetime TEXT, command TEXT, arguments TEXT)");
            // test_sim defaults to 0, so rows that addSubscriber creates are reported by isTestSim
            // as real SIMs.
            db.execSQL("CREATE TABLE subscribers (subscriber_id TEXT PRIMARY KEY, phone_number TEXT, test_sim INTEGER DEFAULT 0)");

            // The build code is the fallback; the installed package's versionName replaces it when
            // the package manager can read it, and a failure is only logged.
            String version = String.valueOf(VersionCode.versionCode);
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                PersistentLogger.error(TAG, "No package version: " + e);
            }
            // A new random guid per database file, so recreating the file gives a new identity
            // while a file copied in by copyDatabase keeps the one it holds.
            putValue(db, "guid", UUID.randomUUID().toString());
            putValue(db, "engine_build_tag", version);
            // Matches the default that getWifiAlignment returns when the key is missing.
            putValue(db, "wifi_alignment", "calender");
            putValue(db, "roam_check_box_state", "0");
            putValue(db, "wifi_check_box_state", "0");
            putValue(db, "notif_check_box_state", "1");
            putValue(db, "reporter_enabled", "0");
            // Seeds three disabled rules for each group code 1, 3 and 5, nine rows in all; the
            // RULE update only issues UPDATE statements, so these rows must exist for a rule to be
            // saved.
            for (int mode = 1; mode <= 5; mode += 2) {
                for (int rule = 1; rule <= 3; rule++) {
                    db.execSQL("INSERT INTO rule (plan_id, rule_no, enabled, threshold_type, threshold) VALUES (?, ?, 'false', 'mb', 0)",
                            new Object[] { mode, rule });
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public MbmContentProvider() {
        instance = this;
    }

    public static MbmContentProvider getInstance() {
        return instance;
    }

    @Override
    public boolean onCreate() {
        instance = this;
        // Creates the helper without opening the file; the file is opened, and on first use
        // created, by the first db() call or by initialize.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return helper;
    }

    private static SQLiteDatabase db() {
        // Each call asks the helper for the writable database; the helper reuses the connection it
        // already opened.
        return helper.getWritableDatabase();
    }

    // ------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------

    public boolean checkPackageState() {
        // True once Android has attached the provider to a context.
        return getContext() != null;
    }

    /** Opens (and on first use creates and seeds) the database. */
    public boolean initialize() {
        // getWritableDatabase may throw when the file cannot be opened or created; that is logged
        // and reported as false instead of propagating.
        try {
            initialized = db().isOpen();
        } catch (Exception e) {
            PersistentLogger.error(TAG, "Could not open the database: " + e);
            initialized = false;
        }
        return initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void closeDatabase() {
        // The flag drops before close runs; a later db() call reopens the database through the
        // same helper.
        initialized = false;
        helper.close();
    }

    /** Licensed while "licensed" is "1" and a demo expiry, once set, has not passed. */
    public boolean isLicensed() {
        // Only the exact text "1" counts as licensed; a missing key reads as null and fails the
        // check.
        if (!"1".equals(getValue("licensed"))) {
            return false;
        }
        String expiry = getValue("demo_expiry");
        // The expiry is compared as text with today's toDateString, so it must be stored in that
        // same format; the expiry day itself still counts as licensed because equal strings
        // compare to 0.
        return expiry == null || expiry.length() == 0 || new CalendarDate((byte) 0).toDateString().compareTo(expiry) <= 0;
    }

    // ------------------------------------------------------------------------------------------
    // Key/value store: context values and settings are one table
    // ------------------------------------------------------------------------------------------

    private static void putValue(SQLiteDatabase db, String key, String value) {
        // INSERT OR REPLACE on the name key keeps one row per key; a null value is stored as NULL
        // and reads back as null.
        db.execSQL("INSERT OR REPLACE INTO context (name, value) VALUES (?, ?)", new Object[] { key, value });
    }

    private static String getValue(String key) {
        Cursor c = db().rawQuery("SELECT value FROM context WHERE name=?", new String[] { key });
        try {
            // null means the key has never been stored, which the callers turn into 0, false or a
            // default.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Trims before parsing and maps null and non-numbers to 0, e.g. " 12 " gives 12, while "abc"
     * or a value beyond the int range gives 0.
     */
    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getContextInt(String key) {
        return parseInt(getValue(key));
    }

    public static boolean getContextBoolean(String key) {
        // Only the stored text "1" is true; "true", "yes" or a missing key are all false.
        return "1".equals(getValue(key));
    }

    public static String getContextString(String key) {
        return getValue(key);
    }

    public static void setContextInt(String key, int value) {
        putValue(db(), key, String.valueOf(value));
    }

    public void setContextValue(String key, String value) {
        putValue(db(), key, value);
    }

    public static String getSetting(String key) {
        return getValue(key);
    }

    public static String getStringSetting(String key) {
        return getValue(key);
    }

    public static int getIntSetting(String key) {
        return parseInt(getValue(key));
    }

    public void setSetting(String key, String value) {
        putValue(db(), key, value);
    }

    public static void setIntSetting(String key, int value) {
        putValue(db(), key, String.valueOf(value));
    }

    public void setStatus(String status) {
        // Stored under the fixed key status, so getContextString("status") reads it back.
        putValue(db(), "status", status);
    }

    public static String getWifiAlignment() {
        String alignment = getValue("wifi_alignment");
        // Falls back to the same value onCreate seeds, so a database without the key behaves like
        // a new one.
        return alignment == null ? "calender" : alignment;
    }

    // ------------------------------------------------------------------------------------------
    // Subscribers
    // ------------------------------------------------------------------------------------------

    public static boolean isNewSubscriber(String subscriberId) {
        // New means no row with this id exists yet; the test_sim flag plays no part.
        Cursor c = db().rawQuery("SELECT 1 FROM subscribers WHERE subscriber_id=?", new String[] { subscriberId });
        try {
            return !c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void addSubscriber(String subscriberId) {
        // INSERT OR IGNORE leaves an existing row, with its phone number and test flag, untouched,
        // so repeated calls do not change the table.
        db().execSQL("INSERT OR IGNORE INTO subscribers (subscriber_id) VALUES (?)", new Object[] { subscriberId });
    }

    public static boolean isTestSim(String subscriberId) {
        // Only rows flagged test_sim=1 count; an unknown subscriber is not a test SIM.
        Cursor c = db().rawQuery("SELECT 1 FROM subscribers WHERE subscriber_id=? AND test_sim=1", new String[] { subscriberId });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void saveSubscriberId(String subscriberId) {
        addSubscriber(subscriberId);
    }

    /** Records the stored phone number against this subscriber. */
    public void savePhoneNumber(String subscriberId) {
        // The number is taken from the context key phone_number, so it must be stored there first;
        // when it is absent the column is set to NULL, and an unknown subscriber id updates no
        // row.
        db().execSQL("UPDATE subscribers SET phone_number=? WHERE subscriber_id=?",
                new Object[] { getValue("phone_number"), subscriberId });
    }

    /** A subscriber seen on the network is a real SIM: it is no test SIM any more. */
    public void validateTestSims(String subscriberId) {
        // An unknown id updates nothing; no row is created here.
        db().execSQL("UPDATE subscribers SET test_sim=0 WHERE subscriber_id=?", new Object[] { subscriberId });
    }

    /** Drops the test SIMs that no subscriber row stands behind any more. */
    public void updateTestSims() {
        // A test SIM survives only while its id is the one held under the context key
        // subscriber_id; rows with test_sim 0 are never deleted here.
        db().execSQL("DELETE FROM subscribers WHERE test_sim=1 AND subscriber_id NOT IN (SELECT value FROM context WHERE name='subscriber_id')");
    }

    public void queueSimWorkflow(int type) {
        // String.valueOf turns a missing subscriber_id into the text "null", so the workflow row
        // always gets a description; the type is stored as text too.
        db().execSQL("INSERT INTO workflows (description, type) VALUES (?, ?)",
                new Object[] { String.valueOf(getValue("subscriber_id")), String.valueOf(type) });
    }

    public void processSimWorkflow() {
        // Only signals the receiver; this call does not remove the queued workflow rows.
        getContext().sendBroadcast(new Intent("com.velnovel.android.mdmpaid.PROCESS_WORKFLOWS"));
    }

    // ------------------------------------------------------------------------------------------
    // Plan modes: home 1 (monthly) or 2 (prepaid), roaming 3 or 4, Wi-Fi 5
    // ------------------------------------------------------------------------------------------

    private static int activePlan(String key, int fallback) {
        // A missing, unparsable, zero or negative value falls back, e.g. with no active_home_plan
        // stored the home network uses plan 1.
        int code = getContextInt(key);
        return code > 0 ? code : fallback;
    }

    private static Cursor planModeRow(int mode) {
        // Builds a one-row cursor in memory instead of reading plan_mode, so the result exists
        // even when no plan row was stored.
        MatrixCursor c = new MatrixCursor(new String[] { "_id", "plan_type" });
        // plan_type is 1 for odd codes and 2 for even ones, e.g. 1, 3 and 5 give 1 while 2 and 4
        // give 2.
        c.addRow(new Object[] { mode, mode % 2 == 1 ? 1 : 2 });
        return c;
    }

    public static int fetchMobileHomePlanId(String simOperatorName, String simOperatorNumeric, String simCountryIso, String subscriberId) {
        // The SIM details do not affect the result: it is the stored active home plan, or 1.
        return activePlan("active_home_plan", 1);
    }

    public static Cursor getPlanModesByName(String netName) {
        // Any name other than Wi-Fi, matched in any letter case, yields the home plan, never the
        // roaming one.
        return planModeRow("WIFI".equalsIgnoreCase(netName) ? 5 : activePlan("active_home_plan", 1));
    }

    public static Cursor getPlanModesByNetType(String netName, boolean roaming, String subscriberId) {
        if ("WIFI".equalsIgnoreCase(netName)) {
            return planModeRow(5);
        }
        // Roaming picks the active roaming plan or 3; otherwise the active home plan or 1.
        return planModeRow(roaming ? activePlan("active_roam_plan", 3) : activePlan("active_home_plan", 1));
    }

    public static Cursor findMatchingPlans(String netName, boolean roaming, String simOperatorNumeric, String simOperatorName,
            String simCountryIso, String subscriberId) {
        // Operator, country and subscriber arguments are not used; matching reduces to network
        // type and roaming.
        return getPlanModesByNetType(netName, roaming, subscriberId);
    }

    public void saveActivePlanContext(int planModeId, boolean roaming, String simOperatorName, int planType) {
        SQLiteDatabase db = db();
        // Four separate writes without a transaction; getActiveRules later reads active_plan_mode
        // from here.
        putValue(db, "active_plan_mode", String.valueOf(planModeId));
        putValue(db, "active_plan_type", String.valueOf(planType));
        putValue(db, "active_roaming", roaming ? "1" : "0");
        putValue(db, "active_operator", simOperatorName);
    }

    public static void setPlanThreshTrigger(int planModeId, boolean on) {
        // One key per plan code, e.g. thresh_trigger_3 for plan 3, stored as "1" or "0".
        putValue(db(), "thresh_trigger_" + planModeId, on ? "1" : "0");
    }

    public static boolean hasTriggeredRules(int planModeId, String subscriberId) {
        // Rules are stored under group codes, so the plan code is mapped first, e.g. plan 4 checks
        // the rules of group 3; any executed date counts as triggered.
        Cursor c = db().rawQuery("SELECT 1 FROM rule WHERE plan_id=? AND executed IS NOT NULL",
                new String[] { String.valueOf(networkMode(planModeId)) });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The app rules of the active plan mode's network. */
    public static Cursor getActiveRules() {
        // With no active_plan_mode stored the code reads as 0, which networkMode maps to group 1.
        return db().rawQuery("SELECT uid FROM app_rules WHERE plan_id=?",
                new String[] { String.valueOf(networkMode(getContextInt("active_plan_mode"))) });
    }

    public static int[] getRuleUids(Cursor activeRules, String subscriberId) {
        // Consumes and closes the cursor, so the caller must not use it afterwards.
        try {
            // The array is sized by the row count and filled from the cursor's current position,
            // so a fresh cursor fills every slot.
            int[] uids = new int[activeRules.getCount()];
            for (int i = 0; activeRules.moveToNext(); i++) {
                uids[i] = activeRules.getInt(0);
            }
            return uids;
        } finally {
            activeRules.close();
        }
    }

    public static void setMonitoredUids(int[] uids) {
        MbmKEInterface.getInstance().blockUids(uids);
    }

    public static int getHandlerType() {
        // 0 when no handler type is stored.
        return getContextInt("handler_type");
    }

    /** The loop samples on its next pass; the plan code is kept for the record. */
    public void forceSample(int code) {
        // Stored as text under force_sample, overwriting any earlier request.
        putValue(db(), "force_sample", String.valueOf(code));
    }

    /** 1 for the home plan codes, 3 for roaming, 5 for Wi-Fi: the codes rules are kept under */
    private static int networkMode(int planModeId) {
        // Plan codes 1 and 2 give 1, 3 and 4 give 3, and 5 or higher gives 5; 0 and negative codes
        // also give 1.
        return planModeId <= 2 ? 1 : planModeId <= 4 ? 3 : 5;
    }

    private static String typeName(int planModeId) {
        // Same bands as networkMode, named the way area() and getPlanDetails expect.
        return planModeId <= 2 ? "Mobile-Home" : planModeId <= 4 ? "Mobile-Roam" : "Wifi";
    }

    /** Columns: id, billing day, type name; the active home and roaming plans and Wi-Fi. */
    public static Cursor getPlansForSubscriber(String subscriberId) {
        MatrixCursor plans = new MatrixCursor(new String[] { "_id", "bill_start_day", "type" });
        // Fallback 0 stands for no active plan; when the lookup finds no row for a code, that
        // network is left out.
        for (int planId : new int[] { activePlan("active_home_plan", 0), activePlan("active_roam_plan", 0) }) {
            Cursor c = db().rawQuery("SELECT bill_start_day, start_date FROM plan_mode WHERE _id=?", new String[] { String.valueOf(planId) });
            try {
                if (c.moveToFirst()) {
                    // A null billing day falls back to the day of month of start_date, which
                    // Timestamp.valueOf parses from the text the PLAN insert wrote with
                    // Timestamp.toString, e.g. a plan started on the 14th bills from the 14th.
                    int day = c.isNull(0) ? new CalendarDate(Timestamp.valueOf(c.getString(1)).getTime()).getDayOfMonth() : c.getInt(0);
                    plans.addRow(new Object[] { planId, day, typeName(planId) });
                }
            } finally {
                c.close();
            }
        }
        // Wi-Fi always appears, with plan 1's billing day.
        plans.addRow(new Object[] { 5, homeBillingDay(), "Wifi" });
        return plans;
    }

    private static int homeBillingDay() {
        Cursor c = db().rawQuery("SELECT bill_start_day FROM plan_mode WHERE _id=1 AND bill_start_day IS NOT NULL", null);
        try {
            // Day 1 when plan 1 is missing or has no billing day.
            return c.moveToFirst() ? c.getInt(0) : 1;
        } finally {
            c.close();
        }
    }

    /** Columns: type name, periodic, limit, used before install, billing day, plan name, hard reset. */
    public static Cursor getPlanDetails(int planId) {
        MatrixCursor details = new MatrixCursor(new String[] { "type", "periodic", "data_limit", "data_limit_already_used",
                "bill_start_day", "plan_name", "hard_reset" });
        if (planId == 5) {
            // Wi-Fi has no plan_mode row: limit -1, nothing used before install, periodic, with
            // the home billing day.
            details.addRow(new Object[] { "Wifi", "true", -1, 0, homeBillingDay(), "5", "false" });
            return details;
        }
        Cursor c = db().rawQuery("SELECT data_limit, data_limit_already_used, bill_start_day FROM plan_mode WHERE _id=?",
                new String[] { String.valueOf(planId) });
        try {
            // An unknown plan code yields an empty cursor rather than null.
            if (c.moveToFirst()) {
                // Odd codes are periodic and even ones not; plan_name is the code as text, the
                // form getPlanUsage looks up.
                details.addRow(new Object[] { typeName(planId), planId % 2 == 1 ? "true" : "false", c.getLong(0), c.getLong(1),
                        c.getInt(2), String.valueOf(planId), "false" });
            }
        } finally {
            c.close();
        }
        return details;
    }

    /** Enabled threshold rules of a network that have not run in this period: rule id, threshold in MB. */
    public static Cursor getPlanRules(int mode, String subscriberId) {
        // threshold>0 skips the seeded placeholder rows, and executed IS NULL skips rules already
        // fired in this period.
        return db().rawQuery("SELECT _id, threshold FROM rule WHERE plan_id=? AND enabled='true' AND threshold>0 AND executed IS NULL",
                new String[] { String.valueOf(mode) });
    }

    private static long sumUsage(String where, String[] args) {
        // The filter is pasted into the SQL text while its values are bound; an aggregate always
        // returns one row, so SUM over no matching rows gives a row holding NULL rather than an
        // empty cursor.
        Cursor c = db().rawQuery("SELECT SUM(bytes_dl+bytes_ul) FROM planstats WHERE " + where, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    private static String area(String typeName) {
        // Any type name other than the two mobile ones maps to Wi-Fi.
        return "Mobile-Home".equals(typeName) ? AREAS[0] : "Mobile-Roam".equals(typeName) ? AREAS[1] : AREAS[2];
    }

    /** Bytes of the plan's network from the day that lies the given number of days back. */
    public static long getPlanUsageForDays(int planId, String typeName, String subscriberId, int days) {
        // The modifier is bound as text, e.g. days 7 gives '-7 days', so on the 10th the sum
        // covers rows dated from the 3rd on; it spans every plan code of the network, and planId
        // does not narrow it.
        return sumUsage(area(typeName) + " AND DATE(date)>=DATE('now','localtime',?)", new String[] { "-" + days + " days" });
    }

    /** Bytes of the plan's network since the one-off plan named planName started. */
    public static long getPlanUsage(String typeName, String subscriberId, String planName, boolean hasHardReset) {
        // planName is the plan code as text; date and start_date are compared as text, and when
        // the plan row is missing the subquery gives NULL and no row is counted.
        return sumUsage(area(typeName) + " AND date>=(SELECT start_date FROM plan_mode WHERE _id=?)", new String[] { planName });
    }

    /** Marks the rule as run, queues its workflow for the notification, and shows it in the ongoing one. */
    public void queuePlanWorkflow(int ruleId, int mode, String subscriberId, long thresholdMb, String unit) {
        SQLiteDatabase db = db();
        // The executed mark is today's toDateString; resetExecutedRules later compares it as text
        // with the period start, so both must share that format.
        db.execSQL("UPDATE rule SET executed=? WHERE _id=?", new Object[] { new CalendarDate((byte) 0).toDateString(), ruleId });
        // The description joins threshold, unit and group code with spaces, e.g. 500, "MB" and 1
        // give "500 MB 1".
        db.execSQL("INSERT INTO workflows (description, type) VALUES (?, '1')", new Object[] { thresholdMb + " " + unit + " " + mode });
        getContext().sendBroadcast(new Intent("com.velnovel.android.mdmpaid.PROCESS_WORKFLOWS"));
        // The ongoing notification is updated only while the service is running; the rule stays
        // marked either way.
        MdmService service = MdmService.getInstance();
        if (service != null) {
            service.recordUsage(mode, thresholdMb, unit);
        }
    }

    /** A new period starts the network's rules afresh. */
    public void resetExecutedRules(int mode, String subscriberId, String periodStartDate) {
        // Only rules executed before the period start are cleared, so a rule fired on or after
        // that day stays fired; rules that never fired are unaffected because NULL fails the
        // comparison.
        db().execSQL("UPDATE rule SET executed=NULL WHERE plan_id=? AND executed<?", new Object[] { mode, periodStartDate });
    }

    public void performDailyReset() {
        // Rules are re-evaluated for the subscriber stored in context, which is null when none is
        // stored.
        RuleEngine.applyPlanRules(getValue("subscriber_id"));
    }

    // ------------------------------------------------------------------------------------------
    // Plan stats and persisted counters
    // ------------------------------------------------------------------------------------------

    /** The day row of the plan for the day of date. */
    public static Cursor getPlanStatsCursor(DatabaseHelper databaseHelper, int planId, String date) {
        // Matches by calendar day, so any time of day in date selects that day's row; the caller
        // closes the cursor.
        return databaseHelper.getWritableDatabase().rawQuery(
                "SELECT date, bytes_dl, bytes_ul, loc_snap_date FROM planstats WHERE plan_id=? AND DATE(date)=DATE(?)",
                new String[] { String.valueOf(planId), date });
    }

    /**
     * Writes the record's day totals (downBytes, upBytes, and snapDate, the hour's first byte) and
     * location into the plan's day row; a location-only record keeps the day's totals.
     */
    public void writePlanStats(RuleRecord r, DatabaseHelper databaseHelper, boolean usageRow) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", r.date);
        values.put("plan_id", r.planId);
        // A null snapDate leaves the stored loc_snap_date as it is when the row is updated.
        if (r.snapDate != null) {
            values.put("loc_snap_date", r.snapDate);
        }
        values.put("active", r.active ? 1 : 0);
        values.put("ssid", r.ssid);
        values.put("cell", r.cellId);
        values.put("country", r.country);
        values.put("operator", r.operator);
        // Only usage rows touch the byte columns, and they replace the stored totals rather than
        // add to them.
        if (usageRow) {
            values.put("bytes_dl", r.downBytes);
            values.put("bytes_ul", r.upBytes);
        }
        String[] where = new String[] { String.valueOf(r.planId), r.date };
        // Updating first and inserting only when no day row matched keeps one row per plan and
        // day.
        if (db.update("planstats", values, "plan_id=? AND DATE(date)=DATE(?)", where) == 0) {
            // A location-only first row of the day starts with zero bytes instead of NULL, so
            // later reads and sums see 0.
            if (!usageRow) {
                values.put("bytes_dl", 0L);
                values.put("bytes_ul", 0L);
            }
            db.insert("planstats", null, values);
        }
    }

    /** True unless the plan's last row is from this day and hour. */
    public static boolean hasDateChanged(int planId, CalendarDate now) {
        // The newest row is chosen by the text order of date.
        Cursor c = db().rawQuery("SELECT date FROM planstats WHERE plan_id=? ORDER BY date DESC LIMIT 1",
                new String[] { String.valueOf(planId) });
        try {
            if (!c.moveToFirst()) {
                return true;
            }
            CalendarDate last = new CalendarDate(c.getString(0), true);
            // Changed means any of year, month, day or hour differs, e.g. 10:59 and 11:00 on the
            // same day count as changed, while 10:00 and 10:59 do not.
            return !(last.getYear() == now.getYear() && last.getMonth() == now.getMonth()
                    && last.getDayOfMonth() == now.getDayOfMonth() && last.getHour() == now.getHour());
        } catch (java.text.ParseException e) {
            // An unparsable date is treated as changed, the same as having no row at all.
            return true;
        } finally {
            c.close();
        }
    }

    /** Rows of the days before date stop being reported as active. */
    public static void deactivatePlanStats(String date) {
        // DATE(date) is compared as text with the argument, so date must be given as YYYY-MM-DD;
        // rows of that day itself stay active.
        db().execSQL("UPDATE planstats SET active=0 WHERE DATE(date)<?", new Object[] { date });
    }

    public void savePersistedStats(long bytesUl, long bytesDl, String interfaceType, int planId) {
        // One row per interface type, replaced wholly on each save; the parameters arrive upload
        // first, but the statement binds download first to match its column list.
        db().execSQL("INSERT OR REPLACE INTO persisted_stats (interface_type, bytes_dl, bytes_ul, plan_id) VALUES (?, ?, ?, ?)",
                new Object[] { interfaceType, bytesDl, bytesUl, planId });
    }

    /** Columns: download, upload, plan id. */
    public static Cursor getPersistedStats(String interfaceType) {
        return db().rawQuery("SELECT bytes_dl, bytes_ul, plan_id FROM persisted_stats WHERE interface_type=?",
                new String[] { interfaceType });
    }

    public void resetPersistedStats() {
        // Clears every interface's saved counters at once.
        db().execSQL("DELETE FROM persisted_stats");
    }

    // ------------------------------------------------------------------------------------------
    // Reporter data
    // ------------------------------------------------------------------------------------------

    public static void insertPlanReport(int plan, String subSha256, String beginGmt, String endGmt, int gmtOffset, long bytesUl,
            long bytesDl, int active, String ssid, int cell, String country, String operator) {
        // New rows keep e_existence_id at its default 0.
        db().execSQL("INSERT INTO plan_report (plan_id, sub_sha256, datetime_st, datetime_fi, gmt_offset, bytes_ul, bytes_dl, active, "
                + "ssid, cell_id, country_iso, operator_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] { plan, subSha256, beginGmt, endGmt, gmtOffset, bytesUl, bytesDl, active, ssid, cell, country, operator });
    }

    public static void insertAppReport(int plan, String subSha256, String packageName, String appName, String beginGmt, String endGmt,
            int gmtOffset, long bytesUl, long bytesDl, String ssid, int cell, String country, String operator) {
        db().execSQL("INSERT INTO app_report (plan_id, sub_sha256, app_name, app_human_name, datetime_st, datetime_fi, gmt_offset, "
                + "bytes_ul, bytes_dl, ssid, cell_id, country_iso, operator_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] { plan, subSha256, packageName, appName, beginGmt, endGmt, gmtOffset, bytesUl, bytesDl, ssid, cell, country,
                        operator });
    }

    /** Every plan and subscriber pair in the report tables. */
    public static Cursor getPlanModes() {
        // UNION removes duplicate pairs, so each plan and subscriber pair appears once even when
        // both tables hold it.
        return db().rawQuery("SELECT plan_id, sub_sha256 FROM plan_report UNION SELECT plan_id, sub_sha256 FROM app_report", null);
    }

    public static Cursor getPlanReporterStats() {
        // Ordered by plan, subscriber and start, so the rows of one pair arrive together and in
        // time order.
        return db().rawQuery("SELECT plan_id, sub_sha256, datetime_st, datetime_fi, gmt_offset, bytes_ul, bytes_dl, active, ssid, "
                + "cell_id, operator_name, country_iso, e_existence_id FROM plan_report ORDER BY plan_id, sub_sha256, datetime_st", null);
    }

    public static Cursor getAppReporterStats() {
        return db().rawQuery("SELECT plan_id, sub_sha256, app_name, app_human_name, datetime_st, datetime_fi, gmt_offset, bytes_ul, "
                + "bytes_dl, ssid, cell_id, operator_name, country_iso, e_existence_id FROM app_report "
                + "ORDER BY plan_id, sub_sha256, app_name, datetime_st", null);
    }

    /**
     * Drops the report rows before from (all of them for null); what remains is already sent
     * and serves as the baseline of the next report's differences.
     */
    public static void resetReporterStats(CalendarDate from) {
        SQLiteDatabase db = db();
        // null clears both tables entirely and marks nothing.
        if (from == null) {
            db.execSQL("DELETE FROM plan_report");
            db.execSQL("DELETE FROM app_report");
            return;
        }
        String start = from.toDateString();
        for (String table : new String[] { "plan_report", "app_report" }) {
            // Start times are compared as text with toDateString, so a row starting on that day or
            // later is kept.
            db.execSQL("DELETE FROM " + table + " WHERE datetime_st<?", new Object[] { start });
            // Marks every row left in the table with 1, whatever its date.
            db.execSQL("UPDATE " + table + " SET e_existence_id=1");
        }
    }

    public static void clearReportEntries(CalendarDate from) {
        resetReporterStats(from);
    }

    public static void clearStatsFrom(String gmtDateTime) {
        // Removes rows starting at or after the given time, so a row starting exactly then is
        // removed here but kept by trimStatsBefore; the two deletes run without a transaction.
        db().execSQL("DELETE FROM plan_report WHERE datetime_st>=?", new Object[] { gmtDateTime });
        db().execSQL("DELETE FROM app_report WHERE datetime_st>=?", new Object[] { gmtDateTime });
    }

    public static void trimStatsBefore(String gmtDateTime) {
        db().execSQL("DELETE FROM plan_report WHERE datetime_st<?", new Object[] { gmtDateTime });
        db().execSQL("DELETE FROM app_report WHERE datetime_st<?", new Object[] { gmtDateTime });
    }

    /**
     * After a stored period the plan stats count as polled: none is active until written again,
     * and the report rows stored again as the next differences' base count as sent.
     */
    public static void resetPolledStats() {
        // No WHERE clauses: every row of all three tables is updated.
        db().execSQL("UPDATE planstats SET active=0");
        db().execSQL("UPDATE plan_report SET e_existence_id=1");
        db().execSQL("UPDATE app_report SET e_existence_id=1");
    }

    public static Cursor getCommands() {
        // Commands come back without their datetime and in no defined order; nothing in this class
        // removes them.
        return db().rawQuery("SELECT command, arguments FROM commands", null);
    }

    public static boolean saveCommand(String datetime, String command, String arguments) {
        ContentValues values = new ContentValues();
        values.put("datetime", datetime);
        values.put("command", command);
        values.put("arguments", arguments);
        // insert returns -1 on failure instead of throwing, which becomes false.
        return db().insert("commands", null, values) != -1;
    }

    // ------------------------------------------------------------------------------------------
    // Backup, import and notices
    // ------------------------------------------------------------------------------------------

    private static boolean copyFile(File from, File to) {
        // try-with-resources closes both streams even when the copy fails; an existing target file
        // is overwritten.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream and, with a non-empty buffer, never 0, so
            // the loop ends only there.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            PersistentLogger.error(TAG, "Copy of " + from + " failed: " + e);
            return false;
        }
    }

    private static File dumpDir(String backupDir) {
        // Relative to the external storage root; null picks the default dump directory.
        return new File(Environment.getExternalStorageDirectory(), backupDir == null ? DUMP_DIR : backupDir);
    }

    /** Copies the closed database to <external>/<backupDir>/<millis>_mdm.db and says how it went. */
    public boolean dumpDatabase(String backupDir) {
        File dir = dumpDir(backupDir);
        // Prefixing the current milliseconds makes each dump name unique and lets latestDump pick
        // the newest by name.
        String name = System.currentTimeMillis() + "_" + DATABASE_NAME;
        // The directory is created when missing; if that fails, the copy is skipped and the
        // failure broadcast is sent.
        boolean done = (dir.isDirectory() || dir.mkdirs())
                && copyFile(getContext().getDatabasePath(DATABASE_NAME), new File(dir, name));
        Intent result = new Intent(done ? "com.velnovel.android.mdmcommon.BACKUP_SUCCESS" : "com.velnovel.android.mdmcommon.BACKUP_FAIL");
        // The file name goes with both outcomes, so a receiver can tell which dump the result is
        // about.
        result.putExtra("import_file", name);
        getContext().sendBroadcast(result);
        return done;
    }

    /** The newest dump in the default location, or null. */
    private static File latestDump() {
        File[] files = dumpDir(null).listFiles();
        File latest = null;
        // A missing directory gives null from listFiles, the loop is skipped and the result is
        // null.
        for (int i = 0; files != null && i < files.length; i++) {
            // Names are compared as text, which follows creation time while the millisecond
            // prefixes have the same number of digits; every file in the directory takes part.
            if (latest == null || files[i].getName().compareTo(latest.getName()) > 0) {
                latest = files[i];
            }
        }
        return latest;
    }

    /** Replaces the closed database with <external>/<backupDir>/<importFile>, or the newest default dump. */
    public boolean copyDatabase(String backupDir, String importFile) {
        // Without importFile the newest dump of the default directory is used, and backupDir plays
        // no part.
        File source = importFile == null ? latestDump() : new File(dumpDir(backupDir), importFile);
        // The source must exist as a regular file; it is copied over the database file itself,
        // replacing its contents.
        return source != null && source.isFile() && copyFile(source, getContext().getDatabasePath(DATABASE_NAME));
    }

    public boolean hasLegacyDatabase() {
        // Any file in the default dump directory counts.
        return latestDump() != null;
    }

    private void notify(String action, String importFile) {
        Intent intent = new Intent(action);
        // The extra is added only when a file name is known.
        if (importFile != null) {
            intent.putExtra("import_file", importFile);
        }
        getContext().sendBroadcast(intent);
    }

    public void notifyImportSuccess(String backupDir, String importFile) {
        notify("com.velnovel.android.mdmcommon.IMPORT_SUCCESS", importFile);
    }

    public void notifyImportFail(String backupDir, String importFile) {
        notify("com.velnovel.android.mdmcommon.IMPORT_FAIL", importFile);
    }

    public void notifyInternalMemoryFull() {
        notify("com.velnovel.android.mdmpaid.MEMORY_INTERNAL_FULL", null);
    }

    public void notifyExternalMemoryFull() {
        notify("com.velnovel.android.mdmpaid.MEMORY_EXTERNAL_FULL", null);
    }

    public void notifyUninstallImport() {
        notify("com.velnovel.android.mdmpaid.UNINSTALL_IMPORT", null);
    }

    // ------------------------------------------------------------------------------------------
    // ContentProvider
    // ------------------------------------------------------------------------------------------

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The builder serves only the table-level cases; the keyed cases return raw queries
        // directly and ignore projection, selection and sortOrder.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String groupBy = null;
        int match = matcher.match(uri);
        switch (match) {
        case CONTEXT:
            // Returns a single value column, empty when the key is not stored.
            return db().rawQuery("SELECT value FROM context WHERE name=?", new String[] { uri.getLastPathSegment() });
        case PLAN:
            return db().rawQuery("SELECT data_limit, valid_for_days, bill_start_day, start_date, data_limit_already_used "
                    + "FROM plan_mode WHERE _id=?", new String[] { uri.getLastPathSegment() });
        case RULE:
            // Segment 1 is the plan code and the last segment the rule number, e.g.
            // plan_mode/3/rule/2 reads rule 2 of the roaming group.
            return db().rawQuery("SELECT enabled, threshold_type, threshold FROM rule WHERE plan_id=? AND rule_no=?",
                    new String[] { uri.getPathSegments().get(1), uri.getLastPathSegment() });
        case APP_RULES:
            return db().rawQuery("SELECT * FROM app_rules WHERE plan_id=?", new String[] { uri.getPathSegments().get(1) });
        case APP_LIST:
            builder.setTables("app_list");
            break;
        case APP_LIST_EXPOSED:
            builder.setTables("app_list");
            // appendWhere is joined with the caller's selection by AND, so callers can narrow the
            // exposed apps further.
            builder.appendWhere("exposed=1");
            break;
        case WORKFLOWS:
            builder.setTables("workflows");
            break;
        case PLANSTATS:
            builder.setTables("planstats");
            break;
        case PLANSTATS_HOME:
        case PLANSTATS_ROAM:
        case PLANSTATS_WIFI:
        case PLANSTATS_HOME_REPORTER:
        case PLANSTATS_ROAM_REPORTER:
        case PLANSTATS_WIFI_REPORTER:
            // home, roaming, Wi-Fi in that order for both groups
            builder.setTables("planstats");
            // Subtracting the first code and taking modulo 3 maps both groups onto the same areas,
            // e.g. codes 11 and 14 give index 0 (home) and 16 gives (16-11)%3 = 2 (Wi-Fi).
            builder.appendWhere(AREAS[(match - PLANSTATS_HOME) % AREAS.length]);
            break;
        case APPSTATS:
            builder.setTables("appstats");
            break;
        case APPSTATS_HOME_REPORTER:
        case APPSTATS_ROAM_REPORTER:
        case APPSTATS_WIFI_REPORTER:
            builder.setTables("appstats");
            // No modulo is needed here, e.g. code 19 gives index 1 (roaming).
            builder.appendWhere(AREAS[match - APPSTATS_HOME_REPORTER]);
            // Grouping by package gives one row per app; for totals, the caller's projection must
            // aggregate the byte columns, e.g. SUM(bytes_dl).
            groupBy = "package_name";
            break;
        // Unmatched URIs, and the codes used only for writing such as APP_RULE and APP_LIST_UID,
        // return null.
        default:
            return null;
        }
        return builder.query(db(), projection, selection, selectionArgs, groupBy, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = db();
        switch (matcher.match(uri)) {
        case PLAN: {
            // The code in the URI becomes the row's _id, overriding any _id in values.
            int code = Integer.parseInt(uri.getLastPathSegment());
            ContentValues row = new ContentValues(values);
            row.put("_id", code);
            // start_date records the creation moment as Timestamp text, the form
            // getPlansForSubscriber parses back.
            row.put("start_date", new Timestamp(new CalendarDate((byte) 0).getTimeMillis()).toString());
            // A second insert with the same code fails on the primary key and returns null without
            // activating the plan.
            if (db.insert("plan_mode", null, row) == -1) {
                return null;
            }
            // Codes 1 and 2 count as home plans and every higher code as roaming, 5 included.
            activatePlan(code, code <= 2 ? "HOME_PLAN_INSERT" : "ROAM_PLAN_INSERT");
            return uri;
        }
        case APP_RULES: {
            ContentValues row = new ContentValues(values);
            // The plan code from the path overrides any plan_id in values; a missing NOT NULL
            // column makes insert return -1 and the call return null.
            row.put("plan_id", Integer.parseInt(uri.getPathSegments().get(1)));
            long id = db.insert("app_rules", null, row);
            // The returned URI appends the new row id, e.g. id 7 gives
            // .../plan_mode/1/app_rules/7.
            return id == -1 ? null : ContentUris.withAppendedId(uri, id);
        }
        default:
            return null;
        }
    }

    /** Makes the written plan the current one of its network and tells the engine. */
    private void activatePlan(int code, String action) {
        // Codes up to 2 set active_home_plan and others active_roam_plan, the keys activePlan and
        // getPlansForSubscriber read.
        putValue(db(), code <= 2 ? "active_home_plan" : "active_roam_plan", String.valueOf(code));
        // The action is the given suffix under the app's prefix, e.g. PLAN_CHANGE.
        getContext().sendBroadcast(new Intent("com.velnovel.android.mdmpaid." + action));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        switch (matcher.match(uri)) {
        case CONTEXT: {
            String key = uri.getLastPathSegment();
            // A missing value key stores NULL, and parseInt then passes 0 on to the service.
            String value = values.getAsString("value");
            putValue(db, key, value);
            // Only the three check-box keys reach the service; other keys are just stored, and the
            // count is 1 whether or not the key existed before.
            handOnCheckBox(key, parseInt(value));
            return 1;
        }
        case PLAN: {
            int code = Integer.parseInt(uri.getLastPathSegment());
            ContentValues row = new ContentValues(values);
            // A new limit counts as a replaced plan: its start date moves to now and it becomes
            // the active plan of its network.
            boolean replaced = values.containsKey("data_limit");
            if (replaced) {
                row.put("start_date", new Timestamp(new CalendarDate((byte) 0).getTimeMillis()).toString());
            }
            int count = db.update("plan_mode", row, "_id=?", new String[] { String.valueOf(code) });
            // Nothing is activated when no row has this code, so an update cannot create a plan.
            if (count > 0 && replaced) {
                activatePlan(code, "PLAN_CHANGE");
            }
            return count;
        }
        case RULE: {
            String[] rule = { uri.getPathSegments().get(1), uri.getLastPathSegment() };
            // Runs before the update, because afterwards the stored values would equal the new
            // ones and nothing would reset; IS NOT also compares NULLs, so a key absent from
            // values binds NULL and differs from any non-null stored value.
            db.execSQL("UPDATE rule SET executed=NULL WHERE plan_id=? AND rule_no=? AND (threshold IS NOT ? OR enabled IS NOT ?)",
                    new Object[] { rule[0], rule[1], values.get("threshold"), values.get("enabled") });
            // values is written as given; the rule keeps its row and only the given columns
            // change.
            return db.update("rule", values, "plan_id=? AND rule_no=?", rule);
        }
        case APP_RULE:
            return db.update("app_rules", values, "_id=?", new String[] { uri.getLastPathSegment() });
        case APP_LIST_UID:
            // Changes a single app's row, such as its exposed flag, which AppInfo.restoreAppState
            // carries over to the next reload.
            return db.update("app_list", values, "uid=?", new String[] { uri.getLastPathSegment() });
        default:
            return 0;
        }
    }

    /** The running service reads the three boxes only at start; later changes reach it here. */
    private static void handOnCheckBox(String key, int state) {
        // Roaming and Wi-Fi go to static setters and take effect even without a running service.
        if ("roam_check_box_state".equals(key)) {
            MdmService.setRoamingEnabled(state);
        } else if ("wifi_check_box_state".equals(key)) {
            MdmService.setWifiEnabled(state);
        } else if ("notif_check_box_state".equals(key) && MdmService.getInstance() != null) {
            MdmService.getInstance().setNotificationEnabled(state);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        switch (matcher.match(uri)) {
        case APP_RULE:
            return db.delete("app_rules", "_id=?", new String[] { uri.getLastPathSegment() });
        case WORKFLOWS:
            // The caller's selection is passed through, so a null selection deletes every
            // workflow.
            return db.delete("workflows", selection, selectionArgs);
        // Other URIs delete nothing and return 0.
        default:
            return 0;
        }
    }
}
