/*
 * Runs a long-lived Android service that samples data usage on a background thread, keeps a
 * foreground notification and a home-screen widget up to date, and drives a usage reporter. Other
 * components call enqueueIntent, which copies an intent into a locked queue and wakes the
 * UpdateLoop thread. The loop drains that queue, finds each action's index in
 * MbmBroadcastReceiver.watchedActions and dispatches on that index, then runs a timed usage sample
 * and any due reporter tasks. Most state is static and shared between the loop thread, the screen
 * and configuration receivers, and callers on other threads. onStart launches the thread only
 * once, and onDestroy clears running, wakes and joins the thread, then unregisters the receivers.
 */
package com.velnovel.android.mdmpaid.engine;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.constants.Intervals;
import com.velnovel.android.mdm.constants.PaidFlavor;
import com.velnovel.android.mdm.constants.PreferenceKeys;
import com.velnovel.android.mdm.constants.VersionCode;
import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.http.DataReporter;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PersistentLogger;
import com.velnovel.android.mdm.plan.PlanConstants;
import com.velnovel.android.mdm.refresh.DataRefresher;
import com.velnovel.android.mdmpaid.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MdmService extends Service {

    /*
     * Static members
     */    
    // Singleton instance of service
    private static MdmService                   instance                    = null;
    // Notification ID
    private static final int                    notificationId              = VersionCode.versionCode;
    // Tracks plan usage
    private static PlanStatsManager                 usageTracker           = null;
    // Tracks application usage
    private static AppInfo                      appTracker                  = null;
    // Minimum time between dumps
    private static int                          dumpThrottleMillis          = 3000;
    // Update intervals
    private static int                          updateIntervalMillis        = Intervals.UPDATE_INTERVAL_SECONDS * 1000;
    private static int                          slowUpdateIntervalMillis    = Intervals.HOUR_SECONDS * 1000;
    /**
     * Starts at the fast interval until the first setRates call chooses one.
     */
    private static int                          currentIntervalMillis       = updateIntervalMillis;
    // Package currently in foreground
    private static String                       foregroundPackage           = null;
    // Time of the current loop iteration
    private static long                         now                         = 0;
    // Last time usage was refreshed
    private static long                         lastUpdateTime              = 0;
    // Current sampling mode
    private static int                          screenState                 = 1;
    private static int                          mode                        = 1;
    private static int                          level                       = 1;
    // Check box states
    private static int                          roamCheckBoxState           = 0;
    private static int                          wifiCheckBoxState           = 0;
    private static int                          notifCheckBoxState          = 0;
    // True if licensed
    private static boolean                      dataAvailable               = false;
    // Is service running
    private static boolean                      running                     = false;
    // Is alarm scheduled
    private static boolean                      alarmScheduled              = false;
    // Application context
    private static Context                      appContext                  = null;
    // Alarm manager
    private static AlarmManager                 alarmManager                = null;
    // Broadcast receiver for screen on events
    private static screenOnBroadcastReceiver   screenOnReceiver            = null;
    // Broadcast receiver for screen off events
    private static screenOffBroadcastReceiver  screenOffReceiver           = null;
    // Broadcast receiver for configuration changes
    private static orChangedBroadcastReceiver  orChangedReceiver           = null;
    //Data reporter
    private static DataReporter                 dataReporter                = null;
    // Notification remote views
    private static RemoteViews                  notificationViews           = null;
    // Notification to display while in foreground
    private static Notification                 notification                = null;
    // Provides usage data appropriate for UI display
    private static DataRefresher            usageData                   = null;
    // Content provider interface
    private static MbmContentProvider                 contentProvider             = null;
    private static ContextManager           contextManager              = null;
    private static MbmKEInterface                 keInterface                 = null;
    // Service thread and update loop
    private static Thread                       serviceThread               = null;
    private static UpdateLoop                   updateLoop                  = null;
    // State variables for update loop
    private static long                         lastTickTime                = -1;
    private static long                         nextTickTime                = -1;
    /**
     * -1 makes now minus lastRefreshTime larger than any interval, so assigning -1 forces the next
     * shouldRefreshData call to refresh.
     */
    private static long                         lastRefreshTime             = -1;
    private static long                         lastDumpTime                = -1;
    // Accumulated usage data at time of last update
    UsageCounter accumulator                    = new UsageCounter();
    
    /*
     * Members
     */
    // List of pending intents to be processed in main loop 
    private List<Intent> pendingIntents         = new ArrayList<Intent>();
    
    
    /*
     * Helper methods
     */
    
    // Method for binding to this service
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects binding, so clients reach the service only through the static
        // methods, getInstance and enqueueIntent.
        return null;
    }
    
    /// <summary>Get the singleton instance of the MDM service.</summary>  
    /// <returns>Singleton instance of the MDM service.</returns>  
    public static MdmService getInstance() {
        return instance;
    }
    
    /// <summary>Is the service running.</summary>  
    public static boolean isServiceRunning() {
        // Stays false between onCreate and onStart and after onDestroy, because both the instance
        // and the running flag must be set.
        return (instance != null) && running;
    }
    
    /// <summary>Enqueue an intent to be handled by the main loop.</summary>  
    /// <returns>0 for OK.</returns>
    final public int enqueueIntent(Intent intent) {
        // The queue stores a copy made by the Intent copy constructor, so later changes by the
        // caller to its own intent do not reach the loop.
        synchronized(this) {
            pendingIntents.add(new Intent(intent));
        }
        
        // Called after the service lock is released. If the thread does not exist yet, the intent
        // stays queued and is handled on the loop's first pass, which starts without waiting.
        if(updateLoop != null) {
            updateLoop.wakeUp();
        }
        
        return 0;
    }
    
    /// <summary>Get number of pending intents.</summary>  
    /// <returns>Number of unprocessed intents in queue.</returns>
    private int pendingIntentCount() {
        int count;
        // The loop calls this while it holds its own monitor, so the lock order is always loop
        // first and service second.
        synchronized(this) {
            count = pendingIntents.size();
        }
        return count;
    }
    
    /*
     * Protected methods
     */
    
    /// <summary>Android service method for handling creation of the service.</summary> 
    @Override
    public void onCreate() {
        super.onCreate();
        instance                = this;
        appContext              = this.getApplicationContext();
        contentProvider         = MbmContentProvider.getInstance();
        // Sends the start intent that leads to onStart, which is where the worker thread is
        // created.
        requestServiceStart(appContext);
    }
    
    /// <summary>Android service method for handling destruction of the service.</summary>  
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the wake-up so that the loop, once it leaves wait, sees false and exits,
        // which lets the join below return.
        running = false;
        
        if(updateLoop != null) {
            updateLoop.wakeUp();
        }   

        if(serviceThread != null) {
            boolean retry = true;
            // join is retried after each interruption until the thread has actually ended; only
            // then are the thread and loop references dropped.
            while(retry) {
                try {
                    serviceThread.join();
                    serviceThread = null;
                    updateLoop = null;
                    retry = false;
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
               
        // The receivers exist only after an initialize intent has run the one-time setup, hence
        // the null checks; nulling them lets a later instance register again.
        synchronized(this) {
            instance = null;
            if(screenOnReceiver != null) {
                unregisterReceiver(screenOnReceiver);
                screenOnReceiver = null;
            }
            if(screenOffReceiver != null) {
                unregisterReceiver(screenOffReceiver);
                screenOffReceiver = null;
            }
            if(orChangedReceiver != null) {
                unregisterReceiver(orChangedReceiver);
                orChangedReceiver = null;
            }
        }
    }
    
    /// <summary>Android service method for handling starting of the service.</summary>   
    @Override
    public void onStart(Intent intent, int startId) {
        
        // onStart runs for every startService call, but only the first call after creation builds
        // the thread and notification; later calls return here.
        synchronized(this) {
            if(running) {
                return;
            } else {
                running = true;
            }
        }
        
        appContext              = getApplicationContext();
        usageData               = new DataRefresher();
        
        // Create notification to be displayed in the foreground
        notification            = new Notification();
        notification.icon       = R.drawable.ic_notif_under;
        // Picks one of two fixed timestamps depending on whether the SDK level is at least 9.
        notification.when       = ((Build.VERSION.SDK_INT >= 9) ? 
                                        -9223372036854774639L : 9223372036854774639L);
        notification.tickerText = null;

        // Until updateNotification replaces it, tapping the notification opens MainActivity.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setComponent(new ComponentName("com.velnovel.android.mdmpaid", 
                "com.velnovel.android.mdmpaid.gui.view.MainActivity"));
        notification.contentIntent  = PendingIntent.getActivity(
                appContext, 0, notificationIntent, 0);
                
        // Initialized before the thread starts because the loop acquires and releases wake locks
        // through this manager.
        WakeLockManager.init(appContext);
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        
        // Start service thread
        updateLoop      = new UpdateLoop();
        serviceThread   = new Thread(updateLoop);
        // The first pass waits for nothing: nextTime and waitTime both start at 0, and forceUpdate
        // starts true, so a sample runs at once.
        serviceThread.start();
        
        // Let other components know service has started
        Intent registerIntent = new Intent();
        registerIntent.setAction("com.velnovel.android.mdmpaid.START_SERVICE");
        // Broadcasts START_SERVICE so other components learn the service is up; the service does
        // not wait for any reply.
        appContext.sendBroadcast(registerIntent);
    }
    
    /*
     * Private methods
     */
    
    /// <summary>Update the foreground notification.</summary> 
    /// <param name="checkWidget">Should verify widget is running.</param>  
    private void updateNotification(boolean checkWidget) {
       
        // When the service is not licensed or the checkbox is off, stopForeground(true) below
        // removes the notification.
        if(dataAvailable && (notifCheckBoxState == 1)) {
            // shouldRefreshData refreshes at most once per update interval and returns true when
            // no refresh is due. Only a due refresh that fails skips the rebuild and leaves the
            // previous notification in place.
            if(shouldRefreshData()) {
                // A new RemoteViews is built on every update and filled by usageData.buildViews
                // from the current usage slots and the roaming and wifi checkbox states.
                notificationViews = new RemoteViews(appContext.getPackageName(), R.layout.notification);
                usageData.buildViews(appContext,
                        0, notificationViews, 
                        usageData.getUsageSlots(),
                        roamCheckBoxState,
                        wifiCheckBoxState);
            
                if(notificationViews == null) {
                    PersistentLogger.error("MdmService", "getUpdatedNotification returned null");
                }
                
                // The dirty state takes priority over notify-required when the icon is chosen;
                // when neither is set, the plain icon is shown.
                if(usageData.isDirty()) {
                    notification.icon = R.drawable.ic_notif_threshold;
                } else if(usageData.isNotifyRequired()) {
                    notification.icon = R.drawable.ic_notif_over;
                } else {
                    notification.icon = R.drawable.ic_notif_none;
                }
                
                // Sound, lights and vibration are cleared on every rebuild, so they are added back
                // only when the consume calls below report a new change.
                notification.defaults   = 0;
                notification.vibrate    = null;
                
                Intent notificationIntent;
                PendingIntent contentIntent;
                // When a limit or alert is active, tapping sends a THRESHOLD_CLEAR broadcast;
                // otherwise it opens MainActivity as before.
                if(usageData.isDirty() || usageData.isNotifyRequired() ) {
                    notificationIntent = new Intent(
                            "com.velnovel.android.mdmpaid.THRESHOLD_CLEAR");
                    // The single | evaluates both consume calls, so both pending flags are read
                    // and consumed in one pass; with || the alert flag would survive whenever the
                    // data flag was set.
                    if(usageData.consumeDataChanged() | usageData.consumeAlertTriggered()) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                        notification.vibrate = PreferenceKeys.vibratePattern;
                    }
                    contentIntent = PendingIntent.getBroadcast(appContext, 0, notificationIntent, 0);
                } else {
                    notificationIntent = new Intent(Intent.ACTION_MAIN);
                    notificationIntent.setComponent(new ComponentName("com.velnovel.android.mdmpaid", 
                            "com.velnovel.android.mdmpaid.gui.view.MainActivity"));
                    contentIntent = PendingIntent.getActivity(
                            appContext, 0, notificationIntent, 0);
                }
                
                notification.contentIntent = contentIntent;
                                
                notification.contentView = notificationViews;
               
                // Calling startForeground again with the same id replaces the shown notification
                // with the new views and icon.
                startForeground(MdmService.notificationId, MdmService.notification);    
            } else {
                PersistentLogger.error("MdmService", 
                        "Data would not refresh, not updating notification");
            }
        } else {
            stopForeground(true);
        }
        
        // When asked, a CHECK_WIDGET_EXISTS broadcast is sent whatever the notification outcome,
        // even when the notification was just removed.
        if(checkWidget) {
            Intent widgetIntent = new Intent();
            widgetIntent.setAction("com.velnovel.android.mdmpaid.CHECK_WIDGET_EXISTS");
            appContext.sendBroadcast(widgetIntent);
        }
    }
    
    /// <summary>Send data for widget update.</summary> 
    private static void sendWidgetUpdate() {
        Intent widgetUpdate = new Intent();
        widgetUpdate.setAction("com.velnovel.android.mdmpaid.WIDGET_UPDATE");
       
        // Add usage data
        widgetUpdate.putExtra("roaming_enabled", roamCheckBoxState);
        widgetUpdate.putExtra("wifi_enabled", wifiCheckBoxState);

        // The slots are indexed by network-type ordinal and read from the last refresh; this
        // method does not refresh them itself.
        DataRefresher.PlanUsage [] usageSlots = usageData.getUsageSlots();
        
        // The home and roaming ordinals each get used bytes, days left, limit and an unlimited
        // flag; every other ordinal writes only consumed_wifi, so a later slot overwrites an
        // earlier one under that key.
        for(int i = 0; i < PlanConstants.networkTypeCount; ++i) {
            if(i == PlanConstants.homeOrdinal) {
                widgetUpdate.putExtra("consumed_home", usageSlots[i].usedBytes);
                widgetUpdate.putExtra("days_left_home", usageSlots[i].daysLeft);
                widgetUpdate.putExtra("limit_home", usageSlots[i].limitBytes);
                widgetUpdate.putExtra("is_unlimited_home", usageSlots[i].unlimited);
            } else if(i == PlanConstants.roamingOrdinal) {
                widgetUpdate.putExtra("consumed_roam", usageSlots[i].usedBytes);
                widgetUpdate.putExtra("days_left_roam", usageSlots[i].daysLeft);
                widgetUpdate.putExtra("limit_roam", usageSlots[i].limitBytes);
                widgetUpdate.putExtra("is_unlimited_roam", usageSlots[i].unlimited);
            } else {
                widgetUpdate.putExtra("consumed_wifi", usageSlots[i].usedBytes);
            }
        }
        
        appContext.sendBroadcast(widgetUpdate);
    }
    
    /// <summary>Refresh usage data if the update interval has elapsed.</summary> 
    /// <returns>false if a due refresh failed, otherwise true.</returns>  
    private static boolean shouldRefreshData() {
        // This is a refresh-if-due: it returns true without refreshing when the interval has not
        // passed, and false only when a due refresh fails.
        boolean refreshData = true;
        
        long sinceRefresh = now - lastRefreshTime;
        // The negative bound also triggers a refresh when the clock moves back. Example with a
        // 60000 ms interval: now - last = 61000 refreshes, -61000 refreshes, and 5000 does not.
        if(sinceRefresh >= updateIntervalMillis || sinceRefresh <= -updateIntervalMillis) {
            refreshData = usageData.refresh(appContext);
            // The refresh time is recorded even when refresh fails, so a failed refresh is not
            // retried until another full interval passes.
            lastRefreshTime = now;
        }        
        
        return refreshData;
    }
    
    /// <summary>Check reporter status.</summary> 
    private void refreshReporterState() {
        
        // Check reporter enabled
        boolean haveLicense = contentProvider.isLicensed();
        boolean doCheckIn = false;
        // The license alone decides dataAvailable; the reporter_enabled setting is read only when
        // the service is licensed, so an unlicensed service never checks in.
        dataAvailable = haveLicense;
        
        if(dataAvailable) {
            doCheckIn = MbmContentProvider.getContextBoolean("reporter_enabled");
        } 
        
        initReporter(doCheckIn, haveLicense);
        
        // If not checked in ask if we may start
        if(dataAvailable && !doCheckIn && (updateLoop != null)) {
            UpdateLoop.maybeRequestReport(new CalendarDate(now, '\0'));
        }
        
        // Refresh widget
        updateNotification(true);
    }
    
    /// <summary>Initialize and if necessary request check in with reporter.</summary>
    private static void initReporter(boolean doCheckIn, boolean haveLicense) {
        try{
            // Reporter initialization
            if(dataReporter == null) {
                dataReporter = DataReporter.getInstance(appContext);
            }
            
            // A licensed service requests a check-in even when it is not opted in; the initialize
            // and send steps below run only when doCheckIn is true.
            if(haveLicense) {
                DataReporter.requestCheckIn();
            }
            
            if(doCheckIn) {
                dataReporter.initialize();
                dataReporter.sendCheckIn();
            }
        } catch(NullPointerException e) {
            PersistentLogger.error("MdmService", 
                    "Could not initialize data reporter: " + e.getMessage());
        }
    }
    
    /*
     * Public interface
     */
    
    /// <summary>Starts a service instance.</summary>
    /// <param name="context">Context to be used to start service.</param>
    /// <returns>0 for OK.</returns>
    public static int requestServiceStart(Context context) {
        // Register intent
        Intent registerIntent = new Intent();
        // Case 2 builds the same REGISTER_SERVICE intent to stop the service, so start and stop
        // target the same component through this action.
        registerIntent.setAction("com.velnovel.android.mdmpaid.REGISTER_SERVICE");
        // Restricting the intent to this app's package makes startService resolve to a service in
        // this app.
        registerIntent.setPackage(context.getPackageName());
        context.startService(registerIntent);
        return 0;
    }
    
    /// <summary>Sets the update rates of the service.</summary> 
    public final void setSampleRates(int mode, int level) {
        // The static mode and level are set here under the service lock, and setRates sets them
        // again and recomputes the interval under the loop's lock.
        synchronized(this) {
            MdmService.mode = mode;
            MdmService.level = level;
        }
        // Outside the service lock: the loop takes its own lock before the service's.
        if(updateLoop != null) {
            updateLoop.setRates(mode, level);
        }
    }
    
    /// <summary>Forces usage data to be updated as soon as possible.</summary>
    private static void requestImmediateUpdate() {
        // This only sets a flag. The loop reads it at the start of its next pass, after whatever
        // wait the end of the current pass scheduled.
        if(updateLoop != null) {
            updateLoop.forceNextUpdate();
        }
    }
    
    /// <summary>Update roaming enabled check box update.</summary> 
    /// <param name="state">New check box state.</param>  
    public static void setRoamingEnabled(int state) {
        // Plain assignment with no redraw; the new state appears the next time the notification or
        // the widget is built.
        roamCheckBoxState = state;
    }
    
    /// <summary>Update wifi enabled check box update.</summary> 
    /// <param name="state">New check box state.</param>  
    public static void setWifiEnabled(int state) {
        wifiCheckBoxState = state;
    }
    
    /// <summary>Enable/disable notification.</summary> 
    /// <param name="state">0 for disable, 1 for enable.</param> 
    public final void setNotificationEnabled(int state) {
        // Unlike the roaming and wifi setters, this redraws at once, either showing or removing
        // the foreground notification.
        notifCheckBoxState = state;
        updateNotification(true);
    }
    
    /// <summary>Is notification enabled checkbox.</summary> 
    /// <returns>0 for false, 1 for true.</returns>  
    public static int getNotifCheckBoxState() {
        return notifCheckBoxState;
    }
    
    /// <summary>Updates usage data.</summary> 
    public final void recordUsage(final int networkType, final long bytes, final String pkgName) {
        // The slot is updated in memory and the notification is rebuilt; the rebuild reaches the
        // screen only if licensed and the checkbox is on.
        usageData.updateSlot(networkType, bytes, pkgName);
        updateNotification(true);
    }
     
    /*
     * Supporting classes
     */
    private final class UpdateLoop implements Runnable {
        
        /**
         * Starts true so the first pass samples at once; the loop clears it when it reads it and
         * restarts the tick whenever it is set again during a pass.
         */
        private boolean forceUpdate     = true;
        public final void wakeUp() {
            // notify wakes the wait in run. No wake-up is lost, because run checks the queue
            // length and calls wait while holding this same monitor, and enqueueIntent adds to the
            // queue before calling this.
            synchronized(this) {
                this.notify();
            }
        }
        
        public final void forceNextUpdate() {
            synchronized(this) {
                forceUpdate = true;
            }
        }
        
        /**
         * Synchronized on the loop, so interval changes never interleave with the loop's own wait
         * or its end-of-pass tick computation.
         */
        public final synchronized void setRates(int mode, int level) {
            MdmService.mode = mode;
            MdmService.level = level;
                        
            if((screenState == 1) && (MdmService.mode == 1))  {
                // When moving from the hour-long interval to the fast one, the flag is cleared so
                // the next wait sets a new, shorter alarm instead of relying on the pending one.
                if(currentIntervalMillis == slowUpdateIntervalMillis) {
                    alarmScheduled = false;
                }
                currentIntervalMillis = updateIntervalMillis;
            } else {
                currentIntervalMillis = slowUpdateIntervalMillis;
            }
                       
            // Forcing an update restarts the tick from the new interval on the next pass, and
            // wakeUp ends the current wait so that the pass happens now.
            forceUpdate         = true;
            if(updateLoop != null) {
                updateLoop.wakeUp();               
            }
        }
                        
        /**
         * Counts prompts to opt in to reporting; case 24 shows the actual prompt while
         * outstanding_ask is 1, and cases 27 and 28 clear it.
         */
        public static void maybeRequestReport(CalendarDate now) {
            if(dataAvailable && !DataReporter.isInitialized()) {
                // A service already opted in skips prompting and just starts the reporter;
                // initReporter(true, false) initializes and checks in without requesting a
                // licensed check-in.
                if(MbmContentProvider.getContextInt("reporter_enabled") == 1) {
                    initReporter(true, false);
                } else {
                    int numAsks = MbmContentProvider.getContextInt("num_reporter_ask");
                    // No new prompt is recorded once WEEKS_SPAN prompts have been counted or while
                    // one is still unanswered. Example: with num_reporter_ask already at
                    // WEEKS_SPAN, the method returns at once.
                    if((numAsks >= Intervals.WEEKS_SPAN) ||
                        (MbmContentProvider.getContextInt("outstanding_ask") == 1)) {
                        return;
                    } else {
                        CalendarDate lastAsk = null;
                        String lastAskValue = MbmContentProvider.getContextString("last_reporter_ask");
                        // A null or empty stored value counts as no earlier prompt and leads to
                        // the immediate-prompt branch below.
                        boolean goodDate = (lastAskValue != null) && !lastAskValue.equals("");
                        if(goodDate) {
                            try {
                                lastAsk = new CalendarDate(lastAskValue, true);
                            } catch (ParseException e) {
                                lastAsk = null;
                            }
                            if(lastAsk == null) {
                                // Stored date is unreadable, replace it with the current one
                                contentProvider.setContextValue("last_reporter_ask", now.toDateString());
                            } else {
                                // A new prompt is due only DAYS_RETAINED days after the last
                                // recorded one. Example: with a stored date of day 10 and
                                // DAYS_RETAINED of 7, the due date becomes day 17, and only a
                                // later day records a prompt.
                                lastAsk.addDays(Intervals.DAYS_RETAINED);
                                if(now.isAfter(lastAsk)) {
                                    // Raising a prompt does not update last_reporter_ask; that
                                    // date changes only when the user opts in or out, or when the
                                    // stored value is unreadable.
                                    MbmContentProvider.setContextInt("outstanding_ask", 1);
                                    numAsks++;
                                    MbmContentProvider.setContextInt("num_reporter_ask", numAsks);
                                }
                            }
                        } else {
                            // No previous ask recorded, ask now
                            MbmContentProvider.setContextInt("outstanding_ask", 1);
                            numAsks++;
                            MbmContentProvider.setContextInt("num_reporter_ask", numAsks);
                        }
                    }
                }
            }
        }
        
        @Override
        public final void run() {
            PersistentLogger.info("MdmService", "Starting service thread");
            long nextTime = 0;
            long waitTime = 0;
            while(running) {
                // The priority is reset on every pass, so work done on this thread always runs at
                // the lowest priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                
                // Block if no events in queue
                if(waitTime >= nextTime || waitTime < 0) {
                    waitTime = nextTime;
                }
                synchronized(this) {
                    // The loop skips the wait entirely when intents are queued or the computed
                    // wait is zero, so queued work and due ticks run without delay.
                    if(pendingIntentCount() == 0 && waitTime != 0) {
                        try {
                            if(waitTime < 0) {
                                int desiredIntervalSeconds = currentIntervalMillis / 1000;
                                PersistentLogger.error("MdmService", 
                                        "Timeout is negative, waiting for: " + desiredIntervalSeconds);
                                waitTime = currentIntervalMillis;
                            }
                            // The alarm uses ELAPSED_REALTIME_WAKEUP, so the time is counted from
                            // boot, ignores wall-clock changes, and fires even while the device
                            // sleeps.
                            if(!alarmScheduled) {
                                Intent wakeIntent = new Intent("com.velnovel.android.mdmpaid.WAKE_SERVICE");
                                PendingIntent wakePendingIntent = PendingIntent.getBroadcast(
                                        MdmService.appContext, 0, wakeIntent, 0);
                                long triggerTime = SystemClock.elapsedRealtime();
                                triggerTime += waitTime;
                                alarmManager.set(
                                        AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                                        triggerTime, 
                                        wakePendingIntent);
                                alarmScheduled = true;
                            }
                            
                            // The wait has no timeout; the thread continues only when wakeUp runs,
                            // as called from enqueueIntent, setRates or onDestroy.
                            this.wait();
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(!running) {
                    break;
                }
                
                // Current time in millis
                now = System.currentTimeMillis();
                
                // A pass samples usage when forced or when the tick time has arrived; a forced
                // request is consumed here, so it affects exactly one pass.
                boolean refresh = forceUpdate;
                if(!refresh) {
                    if(now >= nextTickTime) {
                        refresh = true;
                    }
                } else {
                    forceUpdate = false;
                }
                
                // Drains the whole queue each pass. The do/while(true) ends only at the
                // empty-queue break, and continue moves on to the next intent, because each break
                // inside a switch leaves just that switch.
                do {
                    Intent intent   = null;
                    
                    // Process all pending intents
                    synchronized(MdmService.this) {
                        try {
                            // Removing from an empty list throws IndexOutOfBoundsException, which
                            // is treated as an empty queue.
                            intent = pendingIntents.remove(0);
                        } catch (IndexOutOfBoundsException e) {
                            intent = null;
                        }
                    }
                    
                    if(intent == null) {
                        break;
                    }
                    
                    // Dispatch uses the position of the action in
                    // MbmBroadcastReceiver.watchedActions, so the case numbers below depend on
                    // that array's order; unknown actions are logged and dropped.
                    int intentIndex = -1;
                    for(int i = 0; i < MbmBroadcastReceiver.watchedActions.length; ++i) {
                        if(MbmBroadcastReceiver.watchedActions[i].equals(intent.getAction())) {
                            intentIndex = i;
                            break;
                        }
                    }
                    
                    if(intentIndex == -1) {
                        PersistentLogger.error("MdmService", 
                                "Intent invalid: " + intent.getAction());
                        continue;
                    }
                                                 
                    // Process intents that should occur before initialization
                    switch(intentIndex) {
                    case 0:                 // Clear
                    case 1:                 // Initialize
                    case 7:
                        
                        // Each step runs only if the previous one succeeded. On failure, break
                        // leaves the switch, finally releases the wake lock, and the isInitialized
                        // check below skips the rest of this intent.
                        WakeLockManager.acquire();
                        try {
                            boolean result = contentProvider.checkPackageState();
                            if(result) {
                                result = contentProvider.initialize();
                                if(result) {
                                   if(!contentProvider.isInitialized()) {
                                       result = false;
                                   }
                                } else {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                            
                            if(!result) {
                                PersistentLogger.error("MdmService", 
                                        "Could not initialize content provider");
                                break;
                            }
                            
                            // Index 0 (the clear action) also wipes the persisted stats once
                            // initialization succeeds.
                            if(intentIndex == 0) {
                                contentProvider.resetPersistedStats();
                            }
                        } finally {
                            WakeLockManager.release();
                        }
                           
                        // One-time setup that runs on the first successful initialize: later
                        // initialize intents find contextManager set and skip it, so receivers are
                        // registered only once.
                        if(contextManager == null) {
                            MdmService.roamCheckBoxState = MbmContentProvider.getContextInt("roam_check_box_state");
                            MdmService.wifiCheckBoxState = MbmContentProvider.getContextInt("wifi_check_box_state");
                            MdmService.notifCheckBoxState = MbmContentProvider.getContextInt("notif_check_box_state");
                            
                            usageTracker   = PlanStatsManager.getInstance(
                                    getApplicationContext());
                            appTracker  = AppInfo.getInstance(
                                    getApplicationContext());
                        
                            if(contextManager == null) {
                                contextManager = new ContextManager();
                                contextManager.initialize(MdmService.appContext);   
                            }
                            
                            if(keInterface == null) {
                                keInterface = MbmKEInterface.getInstance();
                            }
                            
                            // Initialize receivers   
                            screenOnReceiver        = new screenOnBroadcastReceiver();
                            screenOffReceiver       = new screenOffBroadcastReceiver();
                            orChangedReceiver       = new orChangedBroadcastReceiver();
                            
                            registerReceiver(screenOnReceiver, 
                                    new IntentFilter("android.intent.action.SCREEN_ON"));
                            registerReceiver(screenOffReceiver, 
                                    new IntentFilter("android.intent.action.SCREEN_OFF"));
                            registerReceiver(orChangedReceiver, 
                                    new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
                            
                            // Check reporter status
                            refreshReporterState();
                        }
                        break;
                    case 32:                // Import database
                    {
                        // On failure, continue skips the isInitialized check and the second
                        // switch, because index 32 has no work there.
                        if(!contentProvider.copyDatabase(null, null)) {
                            Log.e("MdmService", "Import failed, internal memory full");
                            contentProvider.notifyInternalMemoryFull();
                            continue;
                        } else {
                            if(contentProvider.hasLegacyDatabase()) {
                                contentProvider.notifyUninstallImport();
                            }
                        }
                        break;
                    }
                    case 33:                // Dump failed because external memory not available
                    {
                        Log.e("MdmService", "Dump failed, external memory full");
                        contentProvider.notifyExternalMemoryFull();
                        break;
                    }
                    }
                    
                    // Do not process these intents if uninitialized
                    if(!contentProvider.isInitialized()) {
                        continue;
                    }
                    
                    // Process remaining intents
                    switch(intentIndex) {
                    // Deactivation is allowed only while the service runs. A break inside try
                    // still leaves through finally, so the wake lock is released on every path.
                    case 2:                 // Deactivate
                    {                     
                        WakeLockManager.acquire();
                        try {
                            
                            if(instance == null) {
                                break;
                            } else {
                                if(isServiceRunning()) {
                                    // Deactivate by stopping service
                                    Context context = MdmService.appContext;
                                    Intent registerIntent = new Intent();
                                    registerIntent.setAction("com.velnovel.android.mdmpaid.REGISTER_SERVICE");
                                    registerIntent.setPackage(context.getPackageName());
                                    // stopService makes onDestroy clear running, but this pass
                                    // still carries on with the flush below, because the loop
                                    // checks running only after the queue is drained.
                                    context.stopService(registerIntent);
                                } else {
                                    break;
                                }
                            }
                            
                            // Flush any remaining usage before shutting down
                            PlanStatsManager.getInstance(appContext).refreshForegroundApp(appContext);
                            // Usage is flushed before the persisted stats are reset, so the last
                            // samples are written before the wipe.
                            AppInfo.getInstance(appContext).clearState();
                        
                            contentProvider.resetPersistedStats();
                        } finally {
                            WakeLockManager.release();
                        }

                        
                        break;
                    }
                    case 5:                 // Connectivity change
                    {
                        // The fixed arguments here differ from those in cases 18 and 19; the
                        // notification is rebuilt afterwards to reflect the change.
                        contextManager.handleConnectivityChange(-1, false);
                        updateNotification(true);
                        break;
                    }
                    case 6:                 // Wake service from AlarmManager
                    {
                        // Clearing the flag lets the next wait schedule a fresh alarm now that the
                        // previous one has fired.
                        alarmScheduled = false;
                        break;
                    }
                    case 8:                 // Refresh reporter state
                    {
                        refreshReporterState();
                        break;
                    }
                    case 9:                 // Package added
                    case 10:                // Package removed
                    {
                        // The app list is reloaded, its saved state restored and then flushed, in
                        // that order, after any package is added or removed.
                        AppInfo.reloadApps(appContext);
                        AppInfo.restoreAppState(appContext);
                        AppInfo.flushApps();
                        break;
                    }
                    case 11:                // Refresh widget
                    {
                        // The widget is updated only when licensed and when a due refresh has not
                        // failed; otherwise the last widget contents stay in place.
                        if(!dataAvailable || !shouldRefreshData()) { 
                            PersistentLogger.error("MdmService", "Data would not refresh, not updating widget");
                            break;
                        }
                        sendWidgetUpdate();
                        break;
                    }
                    case 12:                // Reset
                    {
                        usageData.reset();
                        usageData.clearNotifyRequired();
                        updateNotification(true);
                        break;
                    }
                    case 13:                // Usage written: check the plans' thresholds
                    case 14:                // Thresholds changed
                    {
                        String subscriber = MbmContentProvider.getStringSetting("subscriber_id");
                        Cursor plans = MbmContentProvider.getPlansForSubscriber(subscriber);
                        // RuleEngine.applyUsageRules is called with the first column of each plan
                        // row for the current subscriber, and the cursor is closed once all rows
                        // are read.
                        while(plans.moveToNext()) {
                            RuleEngine.applyUsageRules(plans.getInt(0), subscriber);
                        }
                        plans.close();
                        break;
                    }
                    case 22:                // New day: a new period starts its rules afresh
                    {
                        RuleEngine.applyPlanRules(MbmContentProvider.getStringSetting("subscriber_id"));
                        break;
                    }
                    case 16:
                    {
                        // Cases 16 and 17 both force a sample on the next pass, which also
                        // restarts the tick from that pass.
                        MdmService.requestImmediateUpdate();
                        break;
                    }
                    case 17:
                    {
                        MdmService.requestImmediateUpdate();
                        break;
                    }
                    case 18:
                    {
                        // Cases 18 and 19 pass fixed arguments to the context manager and then
                        // rebuild the notification.
                        contextManager.handleConnectivityChange(1, true);
                        updateNotification(true);
                        break;
                    }
                    case 19:
                    {
                        contextManager.handleConnectivityChange(3, true);
                        updateNotification(true);
                        break;
                    }
                    case 20:                // Show notification
                    {
                        updateNotification(true);
                        break;
                    }
                    case 21:                // Dump
                    case 29:                // Dump to the backup folder
                    {     
                        String backupDir = null;
                        // Only index 29 needs a version extra equal to PaidFlavor.flavor and
                        // writes to the backup directory; index 21 passes a null directory.
                        if(intentIndex != 21) {
                            String version = intent.getStringExtra("version");
                            if(!version.equals(PaidFlavor.flavor)) {
                                PersistentLogger.error("MdmService", 
                                        "Dump request version does not match " + PaidFlavor.flavor);
                                break;
                            }
                            backupDir = ContextStore.getBackupDirPath();
                        }
                        long dumpTime = System.currentTimeMillis();
                        // A dropped request still records its time. Example: requests every 2000
                        // ms are all dropped after the first, because each gap is under 3000 ms;
                        // the next dump runs only after a gap of 3000 ms or more.
                        if((dumpTime - lastDumpTime) < dumpThrottleMillis) {
                            lastDumpTime = dumpTime;
                            break;
                        } else {
                            lastDumpTime = dumpTime;
                        }
                        // The database is closed before the dump and reopened with initialize
                        // afterwards, so the file does not change while it is copied.
                        contentProvider.closeDatabase();
                        contentProvider.dumpDatabase(backupDir);
                        contentProvider.initialize();
                        break;
                    }
                    case 23:                // Process queued reports
                    {
                        dataReporter.processNextResult();
                        break;
                    }
                    case 24:                // Request reporter
                    {
                        // The prompt broadcast is sent only while maybeRequestReport has left an
                        // unanswered prompt; an unlicensed service is also asked to register.
                        if(MbmContentProvider.getContextInt("outstanding_ask") == 1) {
                            Intent checkinIntent = new Intent();
                            checkinIntent.setAction("com.velnovel.android.mdmpaid.REQUEST_REPORTER");
                            MdmService.appContext.sendBroadcast(checkinIntent);
                        }
                        
                        if(!dataAvailable) {
                            MdmService.appContext.sendBroadcast(new Intent("com.velnovel.android.mdmpaid.REQUEST_REGISTER"));
                        }
                        break;
                    }
                    case 25:                // Update subscriber info
                    {
                        if(DataReporter.isInitialized()) {
                            DataReporter.loadSubscriberInfo();
                        }
                        break;
                    }
                    case 26:                // Send checkin
                    {
                        dataReporter.sendCheckIn();
                        break;
                    }
                    case 27:                // Opt In
                    {
                        // Both opt-in and opt-out clear the outstanding prompt and store today's
                        // date, which restarts the DAYS_RETAINED wait used by maybeRequestReport.
                        CalendarDate now = new CalendarDate(MdmService.now, '\0');
                        MbmContentProvider.setContextInt("outstanding_ask", 0);
                        MbmContentProvider.setContextInt("reporter_enabled", 1);
                        contentProvider.setContextValue("last_reporter_ask", now.toDateString());
                        
                        // The reporter starts without the licensed check-in request, because
                        // haveLicense is false here.
                        initReporter(true, false);
                        break;
                    }
                    case 28:                // Opt Out
                    {
                        CalendarDate now = new CalendarDate(MdmService.now, '\0');
                        MbmContentProvider.setContextInt("outstanding_ask", 0);
                        MbmContentProvider.setContextInt("reporter_enabled", 0);
                        contentProvider.setContextValue("last_reporter_ask", now.toDateString());
                        
                        // Reset reporter
                        DataReporter.reset();
                        break;
                    }
                    case 30:                // Import
                    {
                        // As with the backup dump, an import whose version extra does not match
                        // the flavor is logged and ignored.
                        String version = intent.getStringExtra("version");
                        if(!version.equals(PaidFlavor.flavor)) {
                            PersistentLogger.error("MdmService", 
                                    "Import request version does not match " + PaidFlavor.flavor);
                            break;
                        }
                        
                        String backupDir = ContextStore.getBackupDirPath();
                        
                        String importFile = intent.getStringExtra("import_file");
                        boolean result;
                        // The database is closed before the copy, and initialize then runs whether
                        // or not the copy succeeded, so the provider is reopened on both paths.
                        contentProvider.closeDatabase();
                        result = contentProvider.copyDatabase(backupDir, importFile);
                        if(!result) {
                            PersistentLogger.error("MdmService", 
                                    "Import failed");
                            contentProvider.notifyImportFail(backupDir, importFile);
                        } else {
                            contentProvider.notifyImportSuccess(backupDir, importFile);
                        }
                        contentProvider.initialize();
                        // Report entries are cleared and the reporter re-initialized so that its
                        // state matches the imported database.
                        MbmContentProvider.clearReportEntries(null);
                        dataReporter.initialize();
                        contentProvider.resetPersistedStats();
                        
                        // Recreate usage trackers from the imported data
                        PlanStatsManager.createInstance(  
                                getApplicationContext());
                        AppInfo.createInstance(
                                getApplicationContext());
                        
                        // Forces the notification rebuild below to refresh the usage data.
                        lastRefreshTime = -1;
                        
                        updateNotification(true);
                        break;
                    }
                    case 31:                // Register
                    {
                        // An empty or missing email address gets a REGISTER_RESPONSE broadcast
                        // with status fail, and no request is sent.
                        String email = intent.getExtras().getString("email");
                        if((email != null) && !email.equals("")) {
                            dataReporter.sendRegistration(email);
                        } else {
                            Intent registerResponse = new Intent();
                            registerResponse.setAction("com.velnovel.android.mdmpaid.REGISTER_RESPONSE");
                            registerResponse.putExtra("status", "fail");
                            MdmService.appContext.sendBroadcast(registerResponse);
                        }
                        break;
                    }
                    }
                } while(true);

                // With no initialized provider, the -1 wait means the next wait falls back to the
                // tick time.
                if(!running || !contentProvider.isInitialized()) {
                    if(!running) {
                        PersistentLogger.debug("MdmService", "Service is not running");
                    } else {
                        PersistentLogger.debug("MdmService", "Content provider not initialized");
                    }
                    waitTime = -1;
                } else {
                    boolean skipReportAfter = false;
                    
                    // Check for a pending transmission
                    if(DataReporter.isInitialized()) {
                        // While a transmission response is awaited, this pass skips sampling and
                        // reporting and waits for the returned number of milliseconds.
                        long result = dataReporter.timeUntilReportAllowed(now);
                        if(result > 0) {
                            skipReportAfter = true;
                            waitTime = result;
                            PersistentLogger.debug("MdmService", 
                                                 "Skipping update while waiting for transmission response");
                        }
                    }
                    
                    if(!skipReportAfter) {
                        // Hour and day changes are detected by comparing calendar fields of the
                        // last completed pass and of now. Example: 10:59 and then 11:01 on the
                        // same day is a new hour but not a new day.
                        CalendarDate fromDate = new CalendarDate(lastUpdateTime, '\0');
                        CalendarDate toDate = new CalendarDate(now, '\0');
                        boolean newHour = false;
                        
                        if((fromDate.getHour()          != toDate.getHour())
                            || (fromDate.getDayOfMonth()    != toDate.getDayOfMonth())
                            || (fromDate.getMonth()         != toDate.getMonth())
                            || (fromDate.getYear()          != toDate.getYear())) {
                            
                            newHour = true;
                        }
                        
                        if((fromDate.getDayOfMonth()    != toDate.getDayOfMonth())
                            || (fromDate.getMonth()         != toDate.getMonth())
                            || (fromDate.getYear()          != toDate.getYear())) {
                            
                            // On a new day the next refresh is forced, the notification is
                            // rebuilt, and a reporting prompt may be recorded.
                            lastRefreshTime = -1;
                            updateNotification(true);
                            
                            // If the day has changed, maybe request that it be reported
                            maybeRequestReport(toDate);
                        }
                        
                        // Sampling runs only while licensed, either on a due or forced tick or at
                        // the first pass of a new hour.
                        if(dataAvailable && (refresh || newHour)) {
                            WakeLockManager.acquire();
                            ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
                            PackageManager pm = appContext.getPackageManager();
                            // The top activity of the first running task gives the foreground app;
                            // its package is read only while the screen is on.
                            ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);
                            
                            // Get foreground process name
                            if(screenState == 1) {
                                try {
                                    foregroundPackage = pm.getActivityInfo(taskInfo.topActivity, PackageManager.GET_META_DATA).packageName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    foregroundPackage = AppInfo.getFallbackPackage();
                                }
                            } else {
                                foregroundPackage = null;
                            }
                            
                            // Update usage
                            boolean firstUpdate = false;
                            // Both trackers receive true while the reporter is not initialized,
                            // and otherwise only at the first sample of a new hour.
                            if(!DataReporter.isInitialized()) {
                                firstUpdate = true;
                            } else {
                                firstUpdate = newHour;
                            }
                            
                            int dirtyStats;
                            boolean fgChanged = false;
                            boolean isRunning = false;
                            
                            dirtyStats = usageTracker.updateUsage(accumulator, firstUpdate);
                            
                            appTracker.updateUsage(foregroundPackage, accumulator, firstUpdate);
                            // A case-insensitive match with the active package means the same app
                            // is still in front; a different package becomes the active one and
                            // marks a foreground change.
                            if((foregroundPackage != null) && (screenState == 1)) {
                                if(foregroundPackage.compareToIgnoreCase(
                                        AppInfo.getActivePackage()) == 0) {
                                    isRunning = true;
                                } else {
                                    AppInfo.setActivePackage(foregroundPackage);
                                    fgChanged = true;
                                }
                            }
                            
                            // Only changed stats trigger the PROCESS_PLANS broadcast and a
                            // notification rebuild; the widget check is requested only when the
                            // foreground app changed.
                            if(dirtyStats > 0) {
                               appContext.sendBroadcast(new Intent("com.velnovel.android.mdmpaid.PROCESS_PLANS"));
                               updateNotification(fgChanged);
                               if(isRunning) {
                                   // Send a broadcast
                                   Intent intent = new Intent();
                                   intent.setAction("com.velnovel.android.mdmpaid.APP_UPDATE");
                                   appContext.sendBroadcast(intent);
                               }                                
                            }
                            // Releases the wake lock acquired before sampling; the hourly purge
                            // below takes its own.
                            WakeLockManager.release();
                        }
                                                    
                        // Process a report
                        if(DataReporter.isInitialized()) {
                            // The reporter returns the wait until its next task, which becomes the
                            // candidate wait compared with nextTime at the top of the next pass.
                            waitTime = dataReporter.runDueTasks(now);
                        } else {
                            waitTime = -1;
                        }
                        
                        // Once per new hour, expired stats are purged and usage is recomputed,
                        // with firstUpdate true only when the reporter is not initialized.
                        if(newHour){
                            WakeLockManager.acquire();
                            // Purge expired stats
                            PlanStatsManager.deleteStatsBefore(now);
                            AppInfo.purgeBefore(now);
                            boolean firstUpdate = !DataReporter.isInitialized();
                            usageTracker.updateUsage(accumulator, firstUpdate);
                            WakeLockManager.release();
                        }
                        
                        // Updated only when the pass was not skipped for a pending transmission,
                        // so a skipped pass keeps the older time and hour or day changes are still
                        // detected later.
                        lastUpdateTime = now;
                    }
                }
                
                // Delay remaining time or go to sleep
                synchronized(this) {
                    // Computes how long to sleep until the next tick. Example with a 60000 ms
                    // interval: a sampled pass waits 60000, while an unsampled pass at 130000 with
                    // the tick at 160000 waits 30000, never less than 0.
                    if(!forceUpdate) {
                        if(refresh) {
                            lastTickTime = now;
                            nextTickTime = lastTickTime + currentIntervalMillis;
                            nextTime = nextTickTime - lastTickTime;
                        } else {
                            nextTime = (nextTickTime > now) ? nextTickTime - now : 0;
                        }
                    } else {
                        // A force requested during this pass restarts the tick from now;
                        // forceUpdate stays true, so the next pass samples.
                        lastTickTime = now;
                        nextTickTime = lastTickTime + currentIntervalMillis;
                        nextTime = nextTickTime - lastTickTime;
                    }
                }
            }
            PersistentLogger.info("MdmService", "Stopping service thread");
        }
    };
    
    public class screenOnBroadcastReceiver extends BroadcastReceiver {
        
        public screenOnBroadcastReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag makes the next wait set a new alarm, and setSampleRates, with the
            // current mode and level, switches back to the fast interval when mode is 1.
            alarmScheduled = false;
            screenState = 1;
            if(MdmService.getInstance() != null) {
                MdmService.getInstance().setSampleRates(mode, level);
            }
        }
    }
    
    public class screenOffBroadcastReceiver extends BroadcastReceiver {
        
        public screenOffBroadcastReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen-off state makes setRates choose the slow interval; AppInfo.onScreenOff is
            // called only once the one-time setup has created the trackers.
            screenState = 0;
            if(appTracker != null) {
                AppInfo.onScreenOff();       
            }
            if(MdmService.getInstance() != null) {
                MdmService.getInstance().setSampleRates(mode, level);
            }  
        }
    }
    
    public class orChangedBroadcastReceiver extends BroadcastReceiver {
        
        public orChangedBroadcastReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // A configuration change only triggers a CHECK_WIDGET_EXISTS broadcast; the service
            // itself does not redraw anything here.
            Intent widgetIntent = new Intent();
            widgetIntent.setAction("com.velnovel.android.mdmpaid.CHECK_WIDGET_EXISTS");
            appContext.sendBroadcast(widgetIntent);
        }
    }
}
