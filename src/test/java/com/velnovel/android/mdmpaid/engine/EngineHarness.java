package com.velnovel.android.mdmpaid.engine;

import static com.velnovel.android.mdmpaid.TestApp.context;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdmpaid.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The host's part for the engine: a phone on a home mobile network with one app in front, the
 * provider created at process start, and the service started as Android starts it.
 */
public final class EngineHarness {

    public static final String APP = "com.example.video";
    public final MbmContentProvider provider = TestApp.startProvider();
    public ServiceController<MdmService> service;

    public EngineHarness() {
        Application app = (Application) context();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("26201");
        shadowOf(tm).setSimOperatorName("Op");
        shadowOf(tm).setSimCountryIso("de");
        shadowOf(tm).setNetworkOperatorName("Op");
        shadowOf(tm).setSubscriberId("262011234567890");
        shadowOf(tm).setLine1Number("+4915112345678");
        shadowOf(tm).setDeviceId("351234567890123");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);

        install(APP, 10100);
        ComponentName front = new ComponentName(APP, APP + ".Player");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(front);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = front;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        mobile(false);
        traffic(0, 0);
        // The reporter posts to this machine only: a loopback port where, unless a test starts the
        // report server stand-in there, nothing listens
        provider.setSetting("server_url", "http://127.0.0.1:9/mdmserver/xmlpost");
    }

    /** An installed app with its own uid. */
    public static void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** Connected to the mobile network, at home or roaming. */
    public static void mobile(boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_UMTS, true, true);
        ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
        info.setRoaming(roaming);
        Context app = context();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** The licence a successful registration stores; only a test's own call sets it. */
    public EngineHarness licensed() {
        provider.setSetting("licensed", "1");
        return this;
    }

    /** Mobile and total counters, as the kernel reports them. */
    public static void traffic(int rx, int tx) {
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
    }

    /** Starts the service and waits until its loop has set the engine up. */
    public EngineHarness start() throws Exception {
        service = Robolectric.buildService(MdmService.class).create().startCommand(0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ContextManager.getInstance() != null && MbmContentProvider.getContextInt("active_plan_mode") != 0;
            }
        });
        if (provider.isLicensed()) {
            // the first sample takes the counters as they are as its base
            sample();
        }
        return this;
    }

    /** Stops the service as Android does; its loop ends. */
    public void stop() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The number the query's first column gives, or 0. */
    public static long number(String path, String column, String selection) {
        String value = com.velnovel.android.mdmpaid.TestApp.first(path, new String[] { column }, selection);
        return value == null ? 0 : Long.parseLong(value);
    }

    /** The titles of the notifications on show. */
    public static java.util.List<String> notificationTitles() {
        android.app.NotificationManager manager = (android.app.NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(shadowOf(n).getContentTitle()) + ": " + shadowOf(n).getContentText());
        }
        return titles;
    }

    /** Sends a broadcast the way the system would and lets the loop work on it. */
    public void send(String action) throws Exception {
        context().sendBroadcast(new android.content.Intent(action));
        awaitIdle();
    }

    /** A forced sample: the clock changes, then the loop's alarm goes off. */
    public void sample() throws Exception {
        send(android.content.Intent.ACTION_TIME_CHANGED);
        send("com.velnovel.android.mdmpaid.WAKE_SERVICE");
    }

    /** Waits until the loop has worked off every intent and broadcast and waits for the next. */
    public void awaitIdle() throws Exception {
        final int[] quiet = { 0 };
        await(new Callable<Boolean>() {
            public Boolean call() {
                Thread loop = ReflectionHelpers.getStaticField(MdmService.class, "serviceThread");
                boolean idle = loop == null || (loop.getState() == Thread.State.WAITING && (Integer) ReflectionHelpers.callInstanceMethod(service.get(), "pendingIntentCount") == 0
                        && ShadowLooper.shadowMainLooper().isIdle());
                quiet[0] = idle ? quiet[0] + 1 : 0;
                return quiet[0] >= 5;
            }
        });
    }

    /** Waits for the condition while the loop's alarm goes off now and then, as it would on a phone. */
    public void awaitWithAlarms(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 40 && !condition.call(); i++) {
            send("com.velnovel.android.mdmpaid.WAKE_SERVICE");
            Thread.sleep(250);
        }
        await(condition);
    }

    /** Delivers what the loop sends, until the condition holds (at most 20 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the engine");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
