/*
 * Stores each reporting period's per-plan and per-app traffic into reporter tables, builds XML
 * reports from them, and posts reports, check-ins and registrations to a server. getInstance
 * builds the one reporter, and initialize loads identifiers, stored commands and the saved
 * schedule. runDueTasks is called repeatedly: it stores stats once nextUpdateMillis passes, sends
 * a report once nextTransmitMillis passes, and returns the wait until the next task.
 * onTransmissionResult queues each result it gets and broadcasts an intent, and processNextResult
 * handles one queued result per call through parseResponse. Nearly all state is static and shared
 * by these methods.
 */
package com.velnovel.android.mdm.http;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnovel.android.mdm.constants.Intervals;
import com.velnovel.android.mdm.codes.ContextStore;
import com.velnovel.android.mdm.http.TransactionResult.TransactionType;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdm.plan.PersistentLogger;
import com.velnovel.android.mdmpaid.engine.ContextManager;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;
import com.velnovel.android.mdmpaid.engine.WakeLockManager;

import java.io.CharArrayReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * MDM server data reporter
 */
public final class DataReporter
{
    /** Transmission scheme */
    private static String serverScheme = "https";
    /** Server name or IP address */
    private static String serverHost = "mdmserver.example";
    /** Destination port number */
    private static String serverPort = "443";
    /** Remote script path */
    private static String serverPath = "mdmserver/xmlpost";
    
    /** Command names */
    private static final String[] commandNames = {"report_interval", "report_granular", "report_max_hist"};

    /**
     * The provider singleton is used for instance calls such as setSetting and query, alongside
     * static calls on MbmContentProvider. It is fetched when the class is loaded.
     */
    private static MbmContentProvider provider = MbmContentProvider.getInstance();
    /** Singleton instance */
    private static DataReporter instance = null;
    /**
     * Passed as the callback to every sender.start call. getInstance builds it around the newly
     * created reporter before that reporter is published.
     */
    private static ResultReporter resultHandler = null;
    /** Application context */
    private static Context context = null;
    /** HTTP Post utility */
    private static HttpPostTask sender = null;

    /** Whether a check-in was requested */
    private static boolean checkInRequested = false;
    /** Reporter initialized? */
    private static boolean initialized = false;
    /** First run status */
    private static boolean firstRun = false;
    /** Registration is pending */
    private static boolean registerPending = false;
    /** Check-in is pending */
    private static boolean checkInSent = false;
    /** Data report is pending */
    private static boolean reportSent = false;
    /** Received message list */
    private static Vector<TransactionResult> pendingResults = null;

    /** Mobile country code */
    private static String mcc = null;
    /** Mobile network code */
    private static String mnc = null;
    /** Device unique identifier (MDM GUID) */
    private static String guid = null;
    /** Device hardware identifier, the first 8 digits of the device ID */
    private static String hardwareId = null;
    /** Subscriber ID */
    private static String subscriberId = null;
    /** Phone number SHA-256 encoded */
    private static String subscriberSha2 = null;
    /** Installed MDM version info */
    private static String mdmVersion = null;
    /** Android version info */
    private static String osVersion = null;

    /** Server destination URL */
    private static String serverUrl = serverScheme + "://" + serverHost + ":" + serverPort + "/" + serverPath; 
    /** HTTP request timeout value */
    private static int requestTimeoutMillis = Intervals.TWO_MINUTES * 1000;
    
    /** Last results transmission time */
    private static String lastTransmit = null;
    /** Last command processing time */
    private static String lastCommand = null;
    /** Last reporter database update time */
    private static String lastUpdate = null;
    /** Last time the scheduled tasks were run */
    private static long lastCallMillis = 0L;
    /** Last results transmission time */
    private static long lastTransmitMillis = 0L;
    /** Last command processing time */
    private static long lastCommandMillis = 0L;
    /** Last reporter database update time */
    private static long lastUpdateMillis = 0L;
    /** Time to start reporting statistics from */
    private static long reportStartMillis = 0L;
    /** period of last reporter database update time */
    private static long previousUpdateMillis = 0L;
    /** Active transmission start time */
    private static long transmitStartMillis = 0L;
    /** Next scheduled results transmission time */
    private static long nextTransmitMillis = 0L;
    /** Next scheduled reporter database update time */
    private static long nextUpdateMillis = 0L;
    /** GMT offset in seconds */
    private static int gmtOffset = 0;
    /** Number of transmission retries (max is 5) */
    private static int transmitRetries = 0;
    /** Retry pushback value in milliseconds */
    private static long retryBackoffMillis = 0;
    /** the period of the next stats update */
    private static CalendarDate periodTime = null;
    
    /** Timestamp formatter */
    private DateFormat dateFormat = null;

    /**
     * Check if Reporter has been initialized
     * @return true if initialized, false if not initialized
     */
    public static boolean isInitialized() 
    {
        // Becomes true only at the end of a successful initialize and false again after reset, so
        // a caller can tell whether initialize still needs to run.
        return initialized;
    }

    /**
     * Retrieves the instance of the MDM Data Reporter that is analytically reporting application
     * statistics to the MDM Server
     * @param context: application context
     * @return DataReporter instance
     * @throws NullPointerException
     */
    
    public static DataReporter getInstance(Context context) throws NullPointerException
    {
        // Only the first call that passes every check builds the reporter. Every later call
        // returns the stored instance and ignores its context argument, so the context from that
        // first successful call stays in use.
        if (null == instance)
        {   
            PersistentLogger.debug("MdmDataReporter", "Initializing NEW data reporter");

            // The sender, result handler and result queue are created once here and reused by
            // every later caller. The instance is kept only once every check below has passed,
            // so a failed call is tried again in full by the next one.
            DataReporter.context = context;
            DataReporter created = new DataReporter();
            // The result handler is bound to the new object even though that object is only
            // published as instance once the checks below pass.
            resultHandler = new ResultReporter(created);
            // The setting server_url, where present, points the reporter at another server
            String configuredUrl = MbmContentProvider.getSetting("server_url");
            // A missing or empty server_url setting leaves serverUrl as it was assembled from the
            // scheme, host, port and path fields.
            if (configuredUrl != null && !configuredUrl.equals(""))
            {
                serverUrl = configuredUrl;
            }
            // The sender gets the URL chosen above and requestTimeoutMillis, which is TWO_MINUTES
            // in milliseconds. That is the same span timeUntilReportAllowed treats as the reply
            // window for a report.
            sender = new HttpPostTask(DataReporter.context, serverUrl, requestTimeoutMillis);
            pendingResults = new Vector<TransactionResult>();
            // The GUID goes into every check-in, registration and report, so a missing setting
            // throws here. An empty string is treated the same way, as are an empty build tag and
            // an empty Android version below, and fields already set before the throw keep their
            // values.
            guid = MbmContentProvider.getSetting("guid");
            if (null == guid)
            {
                throw new NullPointerException ("GUID is null");
            }
            if (guid.equals(""))
            {
                throw new NullPointerException ("GUID is empty");
            }
            // The build tag is read through the application's content resolver and sent as
            // mdmversion in check-ins and reports.
            mdmVersion = ContextStore.getEngineBuildTag(DataReporter.context.getContentResolver());
            if (null == mdmVersion)
            {
                throw new NullPointerException ("MDM version is null");
            }
            if (mdmVersion.equals(""))
            {
                throw new NullPointerException ("MDM version is empty");
            }
            // Sent as osversion with an "Android OS " prefix, so a release string R goes out as
            // "Android OS R".
            osVersion = Build.VERSION.RELEASE;
            if (null == osVersion)
            {
                throw new NullPointerException ("Android version is null");
            }
            if (osVersion.equals(""))
            {
                throw new NullPointerException ("Android version is empty");
            }
            instance = created;
        }
        else
        {
            // This branch only logs; the context passed on this call is not stored.
            PersistentLogger.debug("MdmDataReporter", "Initializing OLD data reporter");    
        }
        
        return instance;
    }

    /**
     * Sets the flag to attempt a registration with the MDM Server
     */
    public static void requestCheckIn() throws NullPointerException
    {
        // Only raises the flag; sendCheckIn does the work and returns at once while the flag is
        // false. Nothing in this class lowers the flag again, so once it is set, every later
        // sendCheckIn call goes on to its other checks.
        checkInRequested = true;
    }
    
    /**
     * Setup the data reporter for use
     */
    public final void initialize() throws NullPointerException
    {
        // Guarded by initialized, so repeated calls do nothing until reset clears the flag. Any
        // exception that escapes leaves the flag false, and the next call starts over from the
        // top.
        if (initialized != true)
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The device ID is cut to its first 8 characters and kept as hardwareId, which is sent
            // in every report. An ID of "12345678901234" becomes "12345678", a shorter ID is kept
            // whole, and a null or empty one becomes the empty string.
            String stringMeid = telephonyManager.getDeviceId();
            if( null == stringMeid || stringMeid.equals("") )
            {
                // the request has failed because the device had no MEID
                stringMeid = "";
            }
            else if( stringMeid.length() > 8 )
            {
                stringMeid = stringMeid.substring( 0, 8 );
            }
            hardwareId = stringMeid;
            if( null == hardwareId )
            {
                throw new NullPointerException ("TAC is null");
            }      
            
            // Must run before any statistics are stored. storePeriodStats and storeAppStats write
            // subscriberSha2 into every report row, and the reset path below already calls
            // completeUpdate.
            loadSubscriberInfo();
            
            // Commands saved from earlier server replies are applied again, with column 0 as the
            // name and column 1 as the value. This puts the interval, granularity and history
            // settings in place before the schedule below is computed from them. A command that
            // applyCommand rejects is only logged.
            Cursor cur = MbmContentProvider.getCommands();
            if (cur == null)
            {
                PersistentLogger.error("MdmDataReporter", "Could not apply initial commands. Cursor is null!");
            }
            else
            {
                if (cur.moveToFirst())
                {
                    do
                    {
                        String command = cur.getString(0);
                        String value = cur.getString(1);
                        applyCommand(command, value);
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            // dateFormat exists only after this point, and parseResponse parses servertime and
            // currentupdate with it, so server replies can only be handled after initialize has
            // run. Parsing is done in GMT.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // One timestamp is taken and used as "now" throughout the setup, so all derived times
            // agree with each other.
            long localMillis = System.currentTimeMillis();
            lastCallMillis = localMillis;
            // Becomes true when last_update is missing or the stored history cannot be parsed; the
            // whole schedule is then rebuilt after the try block.
            boolean reset = false;

            PersistentLogger.debug("MdmDataReporter", "Initializing at localtime " +
                    (new CalendarDate(localMillis, '\0')).toString()+", " +
                    "reset is: " + ((true==reset)?"true":"false") );

            try
            {
                // A stored gmt_offset wins; otherwise the zone offset of the current time is used.
                // A value that is not a number throws NumberFormatException, which the
                // ParseException handler does not catch, so initialize ends without setting
                // initialized.
                String gmtOffsetStr = MbmContentProvider.getSetting("gmt_offset");
                if ( (gmtOffsetStr == null) || (gmtOffsetStr.length() == 0) )
                {
                    gmtOffset = new CalendarDate(localMillis, (byte) 0).getZoneOffsetSeconds();
                }
                else
                {
                    gmtOffset = Integer.parseInt(gmtOffsetStr);
                }

                // A missing last transmission marks a first run and counts the last transmission
                // as now. The next one then falls a full report interval later, unless the reset
                // path below reschedules it.
                lastTransmit = MbmContentProvider.getSetting("last_transmit");
                if ( (lastTransmit == null) || (lastTransmit.length() == 0) )
                {
                    firstRun = true;
                    lastTransmitMillis = localMillis;
                    CalendarDate transmitTime = new CalendarDate(localMillis, '\0');
                    transmitTime.getGmtOffsetSeconds();
                    lastTransmit = transmitTime.toDateString();
                }
                else
                {
                    // A stored value that cannot be parsed throws ParseException, which jumps to
                    // the handler and takes the reset path. The command and update times below
                    // behave the same way.
                    CalendarDate transmitTime = new CalendarDate(lastTransmit);
                    lastTransmitMillis = transmitTime.getTimeMillis();
                }

                // lastCommandMillis becomes the start time of the next report in runDueTasks;
                // without a stored value, the report window starts now.
                String lastCommandStr = MbmContentProvider.getSetting("last_command");
                if ( (lastCommandStr == null) || (lastCommandStr.length() == 0) )
                {
                    firstRun = true;
                    lastCommandMillis = localMillis;
                }
                else
                {
                    CalendarDate commandTime = new CalendarDate(lastCommandStr);
                    lastCommandMillis = commandTime.getTimeMillis();
                }
                
                String lastUpdateStr = MbmContentProvider.getSetting("last_update");
                if ( (lastUpdateStr == null) || (lastUpdateStr.length() == 0) )
                {
                    // Only a missing last_update sets reset. A missing last_transmit or
                    // last_command alone only marks the first run and keeps the times derived
                    // here.
                    firstRun = true;
                    reset = true;
                    lastUpdateMillis = localMillis;
                }
                else
                {
                    CalendarDate updateTime = new CalendarDate(lastUpdateStr);
                    lastUpdateMillis = updateTime.getTimeMillis();
                }

                // Each next time is its last time plus one interval. With REPORT_INTERVAL_SECONDS
                // at 3600, a last transmission at 10:00 gives 11:00. adjustSchedule then pulls it
                // to now if it has fallen into the past or lies more than one interval ahead.
                nextTransmitMillis = lastTransmitMillis + (Intervals.REPORT_INTERVAL_SECONDS * 1000);
                nextUpdateMillis = lastUpdateMillis + (Intervals.REPORT_GRANULARITY_SECONDS * 1000);
                previousUpdateMillis = lastUpdateMillis - Intervals.REPORT_GRANULARITY_SECONDS;

                periodTime = new CalendarDate(nextUpdateMillis, (byte) 0);
                // With query true, adjustSchedule also compares the stored last update with the
                // new boundary. It stores one missed period after a gap, clears stats when the
                // last update is too recent, and persists the corrected last_update.
                adjustSchedule(localMillis, true);
            }
            catch (ParseException ex)
            {
                // A parse failure can happen after some fields were already loaded; the reset path
                // below overwrites the schedule fields either way.
                Log.e("MdmDataReporter", "Could not parse reporter history, reinitializing");    
                firstRun = true;
                reset = true;
            }

            if (reset == true)
            {
                // The reset path throws away the stored schedule: updates start from the current
                // period boundary and command history starts now.
                firstRun = true;
                nextUpdateMillis = localMillis;
                lastCommandMillis = localMillis;
                // The last update is placed one period before the next one, which is the same
                // relation adjustSchedule keeps.
                lastUpdateMillis = nextUpdateMillis - Intervals.REPORT_GRANULARITY_SECONDS * 1000;

                //Randomize transmission time for next report database update
                int randomTime = (int)(Math.random()*86401.0);
                // Math.random is below 1, so the cast above yields a whole number of seconds from
                // 0 to 86400. The first report is therefore spread over up to a day instead of
                // being sent at once.
                CalendarDate nextTransmitTime = new CalendarDate(localMillis, '\0');
                nextTransmitTime.addSeconds(randomTime);
                    
                nextTransmitMillis = nextTransmitTime.getTimeMillis();
                // The last transmission is set one interval before the random next one, so next =
                // last + interval still holds. Its string is what gets persisted as last_transmit
                // after this block.
                lastTransmitMillis = nextTransmitMillis - Intervals.REPORT_INTERVAL_SECONDS * 1000;
                nextTransmitTime = new CalendarDate(lastTransmitMillis, '\0');
                nextTransmitTime.getGmtOffsetSeconds();
                lastTransmit = nextTransmitTime.toDateString();
                PersistentLogger.debug("MdmDataReporter", "Random offset: " + randomTime);
                PersistentLogger.debug("MdmDataReporter", "Next Transmit: " +
                                         (new CalendarDate(nextTransmitMillis, '\0')).toDateString());

                periodTime = new CalendarDate(nextUpdateMillis, (byte) 0);
                // query is false because completeUpdate below rebuilds the stats anyway, so no gap
                // handling or clearing is wanted here.
                adjustSchedule(localMillis, false);
                // completeUpdate resets the reporter stats from this time, so the report window
                // begins at the first update boundary.
                reportStartMillis = nextUpdateMillis;
                // completeUpdate also clears firstRun, so even after a reset the first report
                // carries the lastupdate attribute.
                completeUpdate();
            }
            // Written on every initialize, including when the value was only read from storage.
            provider.setSetting("last_transmit", lastTransmit);
            // Reached only if nothing above threw.
            initialized = true;
        }
    }

    /**
     * Resets the report to the beginning
     */
    public static void reset()
    {
        // Clears the reporter stats, passing no start time, and empties the three stored
        // timestamps. On its next call initialize therefore runs again, finds last_update missing,
        // and takes its reset path with a new random transmission time.
        MbmContentProvider.resetReporterStats(null);
        provider.setSetting("last_update", "");
        provider.setSetting("last_transmit", "");
        provider.setSetting("last_command", "");
        initialized = false;
    }

    /**
     * Send registration check in message
     */
    public final void sendCheckIn()
    {
        // The checks run in this order: requested, not yet registered, logging allowed, no
        // check-in already in flight, and a usable country code. Any failed check returns without
        // building a message.
        if (true != checkInRequested)
        {
            return;
        }
        
        // processNextResult writes registered as 1 after an accepted check-in reply, which stops
        // every later check-in.
        if (MbmContentProvider.getIntSetting("registered") == 1)
        {
            return;
        }
                
        if (true == ContextManager.isRejectingLogging())
        {
            return;
        }
        else if (true == checkInSent)
        {
            // checkInSent is lowered when processNextResult takes the check-in result, or below
            // when the send thread cannot start, so at most one check-in is outstanding.
            return;
        }

        // A null, "-1" or "0" country code stops the check-in. A bad network code does not stop it
        // and is sent as "-1" instead.
        mcc = MbmContentProvider.getSetting("mcc");
        if ( (null == mcc) || mcc.equals("-1") | mcc.equals("0") )
        {
            return;
        }
        else
        {
            mnc = MbmContentProvider.getSetting("mnc");
            if ( (null == mnc) || mnc.equals("-1") | mnc.equals("0") )
            {
                mnc = "-1";
            }
        }

        String postString;
        try
        {
            Document doc = newDocument();

            Element root = doc.createElement("mdmserver");
            doc.appendChild(root);

            Element table = doc.createElement("table");
            table.setAttribute("table", "checkin");

            Element checkIn = doc.createElement("checkin");

            checkIn.setAttribute("guid", guid);
            // homeoperator joins the two codes as text. A country code "123" and network code "45"
            // give "12345", and with no usable network code the result is "123-1".
            checkIn.setAttribute("homeoperator", mcc + mnc);
            checkIn.setAttribute("mdmversion", mdmVersion);
            checkIn.setAttribute("osversion", "Android OS " + osVersion);
            table.appendChild(checkIn);

            root.appendChild(table);

            // documentToString returns null on any failure. The string is logged before the null
            // check, so a failure logs "null".
            postString = documentToString(doc);
            PersistentLogger.debug("MdmDataReporter", "Registration report: " + postString);
            if (postString == null)
            {
                return;
            }
        }
        catch (Exception ex)
        {
            PersistentLogger.error("MdmDataReporter", "Could not construct check in report: " + ex.getMessage());
            return;
        }

        // The flag is raised before the send starts so that a quick reply is not dropped by
        // processNextResult, which ignores check-in results while the flag is down.
        synchronized (this)
        {
            checkInSent = true;
        }

        // If the send thread cannot be started the flag is lowered again, so a later call can
        // retry.
        if (!sender.start(TransactionType.CHECK_IN, resultHandler, postString))
        {
            PersistentLogger.error("MdmDataReporter", "Could not spawn check in transmission thread");
        
            synchronized (this)
            {
                checkInSent = false;
            }
        }
    }
    
    /**
     * Adjusts the reporting schedule
     * @param now Current time
     * @param query If true, does database query for update status
     */
    private static void adjustSchedule(long now, boolean query)
    {
        //
        // Fix next update time first, make sure it's within range
        //
        
        if (nextTransmitMillis < now ||
            nextTransmitMillis > (now + Intervals.REPORT_INTERVAL_SECONDS * 1000))
        {
            // jump immediately, set nextTransmit to right now
            nextTransmitMillis = now;
        }
        // A next update in the past, or more than one period ahead, is pulled to now, just as the
        // transmission time was above. The rounding below then moves it to a period boundary.
        if (nextUpdateMillis < now ||
            nextUpdateMillis > (now + Intervals.REPORT_GRANULARITY_SECONDS * 1000))
        {
            // jump immediately
            nextUpdateMillis = now;
        }
        
        //
        // Round the next update up to a whole reporting period
        //
        
        long midnight = (new CalendarDate(nextUpdateMillis, (byte) 0)).getTimeMillis();
        long msecs = nextUpdateMillis - midnight;
        // msecs is the distance from the CalendarDate base time, and delta is the ceiling of msecs
        // over one period in milliseconds. With a 3600 s period, msecs of 5,400,000 gives
        // (5,399,999 / 3,600,000) + 1 = 2, so the update lands 7,200,000 after the base. An exact
        // boundary stays put: 3,600,000 gives 0 + 1 = 1. At msecs 0, Java integer division of -1
        // yields 0, so the update moves one full period ahead.
        int delta = (int) ((msecs - 1) / (Intervals.REPORT_GRANULARITY_SECONDS * 1000) + 1.0F);

        nextUpdateMillis = midnight + delta * Intervals.REPORT_GRANULARITY_SECONDS * 1000;

        // Figure out the last update time we should have had, if this does
        // produce additional snapshots, reset the since-last-update values
        
        if (query == true)
        {
            // snapshots counts whole periods between the stored last update and the new boundary,
            // and 1 is the normal case. With a one-hour period, a last update at 09:00 and a
            // boundary at 12:00 give 3, which is a gap; a last update at 11:30 gives 0.
            int snapshots = (int) ((nextUpdateMillis - lastUpdateMillis)
                                    / (Intervals.REPORT_GRANULARITY_SECONDS * 1000));
            boolean reset = false;
            if (snapshots > 1)
            {
                reset = true;
                PersistentLogger.debug("MdmDataReporter", "Gap detected. Updating stats from last known time period.");
                // After a gap, only the single period right after the stored last update is
                // stored, with resetPolled false so gmt_offset is left unchanged. The periods
                // between it and the boundary are not stored.
                long probableUpdateMillis = lastUpdateMillis + (Intervals.REPORT_GRANULARITY_SECONDS * 1000);
                storePeriodStats(lastUpdateMillis, probableUpdateMillis, false);
            }
            else if (snapshots <= 0)
            {

                // Zero or fewer periods means the stored last update is less than one period
                // before the boundary. Statistics from the current time on are cleared before the
                // schedule is re-anchored.
                CalendarDate nearestHour = new CalendarDate(now, '\0');
                nearestHour.getGmtOffsetSeconds();
                MbmContentProvider.clearStatsFrom(nearestHour.toDateString());
                reset = true;
            }
            if (reset == true)
            {
                // Either case re-anchors the last update one period before the boundary and
                // persists it, so the next restart reads a consistent last_update.
                lastUpdateMillis = nextUpdateMillis
                                    - (Intervals.REPORT_GRANULARITY_SECONDS * 1000);
                CalendarDate updateTime = new CalendarDate(lastUpdateMillis, '\0');
                updateTime.getGmtOffsetSeconds();
                lastUpdate = updateTime.toDateString();

                provider.setSetting("last_update", lastUpdate);
            }
        }

        // This runs whether or not query was set, so in memory the last update is always one
        // period before the next and the previous one a further period back. With a one-hour
        // period, a next update of 12:00 gives a last of 11:00 and a previous of 10:00.
        lastUpdateMillis = nextUpdateMillis
                            - (Intervals.REPORT_GRANULARITY_SECONDS * 1000);
        previousUpdateMillis = lastUpdateMillis 
                                - (Intervals.REPORT_GRANULARITY_SECONDS * 1000);
    }

    /**
     * Gets the subscriber ID and phone number (if applicable) for the device
     */
    public static void loadSubscriberInfo()
    {
        // A stored "-1" is kept as "0"; any other value, null included, is kept as read.
        subscriberId = MbmContentProvider.getSetting("subscriber_id");
        if ("-1".equals(subscriberId))
        {
            subscriberId = "0";
        }
        
        String phoneNumber = MbmContentProvider.getSetting("phone_number");
        // Null, "-1", "0" and empty phone numbers yield "U/A". Any other number is hashed, and
        // only the hash is kept in a field.
        if (phoneNumber != null && !phoneNumber.equals("-1") && !phoneNumber.equals("0") && !phoneNumber.equals("") )
        {
            try
            {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // getBytes uses the platform's default charset. The hash is written as two
                // lowercase hex digits per byte, 64 characters in all; a byte 10 becomes "0a" and
                // a byte -1 becomes "ff", because %x formats a Byte as its unsigned value.
                byte[] hash = digest.digest(phoneNumber.getBytes() );

                StringBuffer sb = new StringBuffer();
                for (byte b: hash)
                {
                    sb.append(String.format("%02x", b));
                }
                subscriberSha2 = sb.toString();
                if (null == subscriberSha2 || subscriberSha2.equals(""))
                {
                    subscriberSha2 = "U/A";
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                // Without a SHA-256 provider the same "U/A" marker is used.
                subscriberSha2 = "U/A";
            }
        }
        else
        {
            subscriberSha2 = "U/A";
        }
    }
    
    /**
     * Called when statistics are successfully transmitted to the analytics server
     */
    private static void completeUpdate()
    {
        // Clearing firstRun makes the next report include lastupdate. This method runs at the end
        // of the reset path in initialize and after parseResponse accepts a report reply.
        firstRun = false;

        CalendarDate startTime = new CalendarDate(reportStartMillis, '\0');
        startTime.getGmtOffsetSeconds();
        // reportStartMillis is set in runDueTasks when a report is handed to the sender, and it is
        // passed to resetReporterStats as the point to reset from.
        MbmContentProvider.resetReporterStats(startTime);

        // The period from previousUpdateMillis to lastUpdateMillis is stored again after the
        // reset, with resetPolled true so its GMT offset is saved. Only then are the polled stats
        // reset.
        storePeriodStats(previousUpdateMillis, lastUpdateMillis, true);
        MbmContentProvider.resetPolledStats();
    }
    
    /**
     * Executes any scheduled tasks for the reporter
     * @return Number of milliseconds until next database update or transmission to server
     */
    public final long runDueTasks(long now)
    {
        long updateTimeout, txTimeout;

        // Check if we need to update
        updateTimeout = nextUpdateMillis - now;
        PersistentLogger.debug("MdmDataReporter", "Next update at: "
                         + (new CalendarDate(nextUpdateMillis, '\0')).toDateString());
        // Both timeouts are measured from this call's time; zero or less means the task is due.
        txTimeout = nextTransmitMillis - now;
        PersistentLogger.debug("MdmDataReporter", "Next transmit at: "
                         + (new CalendarDate(nextTransmitMillis, '\0')).toDateString());
        // lastCallMillis is updated before the check below, so a clock jump is seen on one call
        // only and the next call measures from the new time.
        long timeDifference = now - lastCallMillis;
        lastCallMillis = now;

        // The gap since the previous call must lie within plus or minus TIME_CORRECTION_SECONDS
        // plus TEN_MINUTES, in milliseconds. If that sum were 900 seconds, a call 16 minutes after
        // the last one, or any backward step of more than 15 minutes, counts as a clock change and
        // both tasks are skipped.
        long maxCorrection = (Intervals.TIME_CORRECTION_SECONDS + Intervals.TEN_MINUTES) * 1000;
        if ( (timeDifference <= maxCorrection) &&
             (timeDifference >= (-maxCorrection)) )
        {
            if ( (updateTimeout <= 0) || (txTimeout <= 0) )
            {

                // The wake lock is taken only when at least one task is due and is released after
                // both have been handled.
                WakeLockManager.acquire();

                if (updateTimeout <= 0)
                {
                    PersistentLogger.debug("MdmDataReporter", "Updating stats!");
                    // A negative value raises the calling thread's priority for the stats work;
                    // this method does not lower it again.
                    Process.setThreadPriority(-19);

                    // Trim history older than the maximum before adding new data
                    long trimTime = nextUpdateMillis - (Intervals.REPORT_HISTORY_SECONDS * 1000);
                    // The cutoff is REPORT_HISTORY_SECONDS before the end of the period being
                    // stored. With a history of 86400 seconds and a period ending at T, rows dated
                    // before T minus 86,400,000 ms are trimmed.
                    CalendarDate trimDate = new CalendarDate(trimTime, '\0');
                    trimDate.getGmtOffsetSeconds();
                    MbmContentProvider.trimStatsBefore( trimDate.toDateString() );

                    // Stores the period from the last update to the boundary that has just passed.
                    boolean statsStored = storePeriodStats(lastUpdateMillis, nextUpdateMillis, true);
                    if (statsStored == false)
                    {
                        PersistentLogger.debug("MdmDataReporter", "Update not successful. nextUpdateTime="+nextUpdateMillis);
                        // On failure the boundary still advances one period, but lastUpdateMillis
                        // stays, so the next attempt stores from the same begin time to a later
                        // end.
                        nextUpdateMillis = nextUpdateMillis + (Intervals.REPORT_GRANULARITY_SECONDS*1000);
                    }
                    else
                    {
                        // On success the window moves one period forward and last_update is
                        // persisted, so a restart resumes from here.
                        previousUpdateMillis = lastUpdateMillis;
                        lastUpdateMillis = nextUpdateMillis;
                        CalendarDate updateTime = new CalendarDate(lastUpdateMillis, '\0');
                        updateTime.getGmtOffsetSeconds();

                        lastUpdate = updateTime.toDateString();
                        provider.setSetting("last_update", lastUpdate);
                        nextUpdateMillis = nextUpdateMillis + (Intervals.REPORT_GRANULARITY_SECONDS*1000);
                    }
                    // The remaining time is measured from this call's time, using the advanced
                    // boundary.
                    updateTimeout = nextUpdateMillis - lastCallMillis;
                }

                if (txTimeout <= 0)
                {
                    PersistentLogger.debug("MdmDataReporter", "Transmitting stats!");

                    // Check whether context manager is rejecting logging
                    if (true == ContextManager.isRejectingLogging())
                    {
                        // While logging is rejected, the send is postponed by the retry backoff
                        // instead of being dropped.
                        scheduleRetry();
                    }
                    else
                    {
                        // The report covers the time from the last applied command, which is set
                        // from the server's time, to the due transmission time. These two strings
                        // become lastupdate and currentupdate.
                        CalendarDate startTime = new CalendarDate(lastCommandMillis, '\0');
                        startTime.getGmtOffsetSeconds();
                        String startTimeString = startTime.toDateString();

                        CalendarDate endTime = new CalendarDate(nextTransmitMillis, '\0');
                        endTime.getGmtOffsetSeconds();
                        String endTimeString = endTime.toDateString();

                        PersistentLogger.debug("MdmDataReporter", "datetimeEnd: " + endTimeString);

                        // reportBuilt separates an exception, already rescheduled in the handler,
                        // from a null result. A null result means nothing to report or a
                        // serialization failure, and it is rescheduled below.
                        String postString = null;
                        boolean reportBuilt = false;
                        try
                        {
                            // OK to transmit
                            postString = buildDataReport(startTimeString,
                                                         endTimeString);
                            reportBuilt = true;
                        }
                        catch (Exception ex)
                        {
                            PersistentLogger.error("MdmDataReporter", "Could not construct stats report: " + ex.getMessage());
                            
                            scheduleRetry();
                        }

                        if (reportBuilt)
                        {
                            if (postString != null)
                            {
                                // Raised before the send starts, as with check-ins, so
                                // processNextResult accepts a quick reply and
                                // timeUntilReportAllowed treats the send as pending.
                                synchronized (this)
                                {
                                    reportSent = true;
                                }

                                if (!sender.start(TransactionType.REPORT, resultHandler, postString))
                                {

                                    PersistentLogger.error("MdmDataReporter", "Could not spawn report transmission thread");
                                    
                                    scheduleRetry();
                                    synchronized (this)
                                    {
                                        reportSent = false;
                                    }
                                }
                                else
                                {
                                    // reportStartMillis tells a later completeUpdate where to
                                    // reset from, and transmitStartMillis starts the reply window
                                    // in timeUntilReportAllowed. lastTransmitMillis becomes the
                                    // value the server's currentupdate must match in
                                    // parseResponse.
                                    reportStartMillis = lastUpdateMillis;
                                    transmitStartMillis = System.currentTimeMillis();
                                    lastTransmitMillis = nextTransmitMillis;
                                    lastTransmit = endTimeString;
                                    provider.setSetting("last_transmit", lastTransmit);
                                    // Moving the next transmission forward even after a good start
                                    // keeps runDueTasks from sending the same report again while
                                    // the reply is pending.
                                    scheduleRetry();
                                }
                            }
                            else
                            {
                                scheduleRetry();
                            }
                        }
                    }
                    // Recomputed from the transmission time, which may have just moved.
                    txTimeout = nextTransmitMillis - lastCallMillis;
                }

                // Release the wake lock
                WakeLockManager.release();
            }

            // Return requested wakeup offset in milliseconds
            if (updateTimeout < txTimeout)
            {
                // The smaller timeout wins, floored at 0. With updateTimeout 300,000 and txTimeout
                // 90,000 the result is 90,000; with updateTimeout -10 and txTimeout 50,000 it is
                // 0, asking the caller to run again at once.
                long msecTimeout = 0L;
                if (updateTimeout > 0)
                {
                    msecTimeout = updateTimeout;
                }
                
                return msecTimeout;
            }
            else
            {
                long msecTimeout = 0L;
                if (txTimeout > 0)
                {
                    msecTimeout = txTimeout;
                }
                
                return msecTimeout;
            }
        }
        else // Clock jump exceeding the maximum correction allowed
        {
            PersistentLogger.warning("MdmDataReporter",
                                     "Time change greater than "
                                        + (Intervals.TIME_CORRECTION_SECONDS + Intervals.TEN_MINUTES)
                                        + " seconds detected!"
                                        + " updateTimeout=" + updateTimeout
                                        + " timeDifference=" + timeDifference
                                        + " maxCorrection=" + maxCorrection);

            // After a clock change the schedule is re-derived from the new time with query true,
            // which also handles a gap or a too-recent last update. Returning 0 asks for an
            // immediate second call.
            adjustSchedule(lastCallMillis, true);

            return 0L;
        }
    }

    /**
     * Stores the plan and application statistics of a reporting period.
     * @param longBeginTime Start of period 
     * @param longEndTime End of period 
     * @param resetPolled If true, stores the GMT offset of the period start
     * @return <code>true</code> if the statistics were stored
     */
    private static boolean storePeriodStats(long longBeginTime, long longEndTime, boolean resetPolled)
    {
        // The strings come from two CalendarDate forms. The end and begin strings from the '\0'
        // form go into the report rows, while beginTimeLocalString from the (byte) 0 form is the
        // date the source tables are queried with.
        CalendarDate endTime = new CalendarDate(longEndTime, '\0');
        endTime.getGmtOffsetSeconds();

        String endTimeString = endTime.toDateString();

        CalendarDate beginTime = new CalendarDate(longBeginTime, '\0');
        periodTime = new CalendarDate(longBeginTime, (byte) 0);

        // The begin time's offset becomes gmtOffset, and is persisted, only when resetPolled is
        // true. Otherwise the rows carry whatever gmtOffset already held.
        int beginTimeGMTOffset = beginTime.getGmtOffsetSeconds();
        if (resetPolled == true)
        {
            gmtOffset = beginTimeGMTOffset;
            MbmContentProvider.setIntSetting("gmt_offset", gmtOffset);
        }
        String beginTimeString = beginTime.toDateString();
        
        String beginTimeLocalString = new CalendarDate(longBeginTime, (byte) 0).toDateString();
        Uri tableUri = null;
         
        // Each row the provider returns becomes one plan report row. It carries the two byte sums
        // and the active, ssid, cell, country and operator values, read by the column positions
        // listed here.
        String[] projection = new String[] {"SUM(bytes_ul)", "SUM(bytes_dl)", "active", "ssid", "cell", "country", "operator" };
        String[] selectionArgs = new String[]{beginTimeLocalString};
        boolean planUpdateOkay = true;
        // Plans 1, 2 and 3 are the home, roaming and wifi tables, and the number is stored as the
        // plan id. A null cursor stops the loop and the method returns false before app stats are
        // stored; rows already inserted for earlier plans stay.
        for (int plan = 1; plan <= 3; plan++)
        {
            switch (plan)
            {
                case 1:
                    tableUri = Uri.parse("content://com.velnovel.android." +
                "mdmpaid.CONTENT_PROVIDER/planstats_home_reporter");
                    break;
                case 2:
                    tableUri = Uri.parse("content://com.velnovel.android." +
                    "mdmpaid.CONTENT_PROVIDER/planstats_roam_reporter");
                    break;
                case 3:
                    tableUri = Uri.parse("content://com.velnovel.android." +
                    "mdmpaid.CONTENT_PROVIDER/planstats_wifi_reporter");
                    break;
            }
            // The selection matches rows whose date column falls on the begin date string.
            Cursor cur = provider.query(tableUri, projection, "date(" + "date"
            + ")=?", selectionArgs, null);

            if (cur == null)
            {
                PersistentLogger.error("MdmDataReporter", "Could not query plan stats, cursor is null");
                planUpdateOkay = false;
                break;
            }

            if (cur.moveToFirst())
            {
                do{
                    long recordUL = cur.getLong(0);
                    long recordDL = cur.getLong(1);
                    int activeState = cur.getInt(2);
                    String SSID = cur.getString(3);
                    int cellID = cur.getInt(4);
                    String country = cur.getString(5);
                    String operator = cur.getString(6);
                    
                    PersistentLogger.debug("MdmDataReporter", "Inserting plan report." +
                    " planId: " + plan +
                    ", subscriberSha2: " + subscriberSha2 +
                    ", startDateGmtStr: " + beginTimeString +
                    ", endDateGmtStr: " + endTimeString +
                    ", gmtOffset: " + gmtOffset +
                    ", bytesUl: " + recordUL +
                    ", bytesDl: " + recordDL +
                    ", active: " + activeState +
                    ", ssid: " + SSID +
                    ", cell: " + cellID +
                    ", country: " + country +
                    ", operator: " + operator);
                    MbmContentProvider.insertPlanReport(plan, subscriberSha2, beginTimeString, 
                            endTimeString, gmtOffset, recordUL, recordDL, 
                            activeState, SSID, cellID, country, operator);
                }while(cur.moveToNext());
                cur.close();
            }
            else
            {
                cur.close();
            }
        }
        
        if (planUpdateOkay == false)
        {
            PersistentLogger.error("MdmDataReporter", "Could not update plan stats");
            return false;
        }
        
        // App statistics are stored only after all three plan tables have been read.
        boolean appUpdateOkay = storeAppStats(beginTimeLocalString, beginTimeString, endTimeString);

        if (appUpdateOkay == false)
        {
            PersistentLogger.error("MdmDataReporter", "Could not update app stats");
            return false;
        }
        
        return true;
    }
    
    /**
     * Stores all logged application statistics of a reporting period.
     * @param periodTime Query date
     * @param beginTimeString Start timestamp in GMT
     * @param endTimeString End timestamp in GMT
     * @return <code>true</code> if the statistics were stored
     * @return <code>false</code> if a statistics table could not be queried
     */
    private static boolean storeAppStats(String periodTime, String beginTimeString, String endTimeString)
    {

        // The parameter periodTime hides the static field of the same name; here it is the date
        // string passed as the query argument.
        Uri tableUri = null;
        
        String[] projection = new String[] {"package_name", "app_name", "SUM(bytes_ul)", "SUM(bytes_dl)",
        "ssid", "cell",  "country", "operator" };
        String[] selectionArgs = new String[]{periodTime};
        // Uses the same plan numbering as storePeriodStats. A null cursor returns false at once
        // and keeps the rows inserted for earlier plans.
        for (int plan = 1; plan <= 3; plan++)
        {
            switch (plan)
            {
               case 1:
                   tableUri = Uri.parse("content://com.velnovel.android." +
               "mdmpaid.CONTENT_PROVIDER/appstats_home_reporter");
                   break;
               case 2:
                   tableUri = Uri.parse("content://com.velnovel.android." +
                   "mdmpaid.CONTENT_PROVIDER/appstats_roam_reporter");
                   break;
               case 3:
                   tableUri = Uri.parse("content://com.velnovel.android." +
                   "mdmpaid.CONTENT_PROVIDER/appstats_wifi_reporter");
                   break;
            }   
            Cursor cursor = provider.query(tableUri, projection, "date(" + "date"
            + ")=?", selectionArgs, null);
            
            if (cursor == null)
            {
                PersistentLogger.error("MdmDataReporter", "Could not query app stats, cursor is null");
                return false;
            }
            
            if (cursor.moveToFirst())
            {
                do
                {
                    String packageName = cursor.getString(0);
                    String appName = cursor.getString(1);
                    long recordUL = cursor.getLong(2);
                    long recordDL = cursor.getLong(3);
                    String SSID = cursor.getString(4);
                    int cellID = cursor.getInt(5);
                    String country = cursor.getString(6);
                    String operator = cursor.getString(7);
                    
                    // Rows with no upload and no download are not inserted.
                    if ( (recordUL > 0) || (recordDL > 0) )
                    {
                        MbmContentProvider.insertAppReport(plan, subscriberSha2, packageName, appName, beginTimeString, endTimeString, gmtOffset,
                                recordUL, recordDL, SSID, cellID, country, operator);
                    }
                }while(cursor.moveToNext());
                cursor.close();
            }
            else
            {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Register an email address with the server
     * @param email User's email address
     */
    public final void sendRegistration(String email)
    {
        String postString;
        try
        {
            // Registration sends only the email and the GUID, without the device and version
            // details used in reports.
            Document doc = newDocument();

            Element root = doc.createElement("mdmserver");
            doc.appendChild(root);

            Element reg = doc.createElement("register");

            reg.setAttribute("email", email);
            reg.setAttribute("guid", guid);

            root.appendChild(reg);

            postString = documentToString(doc);
            PersistentLogger.debug("MdmDataReporter", "Activation report: " + postString);
            if (postString == null)
            {
                return;
            }
        }
        catch (Exception ex)
        {
            PersistentLogger.error("MdmDataReporter", "Could not construct registration report: " + ex.getMessage());
            return;
        }

        // Raised before the send so that processNextResult accepts the reply, and lowered again if
        // the thread cannot start.
        synchronized (this)
        {
            registerPending = true;
        }

        if (!sender.start(TransactionType.REGISTER, resultHandler, postString))
        {
            PersistentLogger.error("MdmDataReporter", "Could not spawn registration transmission thread");

            synchronized (this)
            {
                registerPending = false;
            }
        }
    }
    
    /**
     * Schedules the next transmission retry.  After 5 failed retries the 
     * next transmission is pushed back by a full report interval.
     */
    private static void scheduleRetry()
    {
        // The backoff doubles on each call: B, 2B, 4B, 8B, 16B, where B is
        // RETRY_BACKOFF_SECONDS * 1000, which adds 31B over five retries. After that, each call
        // adds one report interval, kept as the backoff, until parseResponse zeroes both counters.
        if (transmitRetries < 5) // reset after a successful transmission
        {
            transmitRetries++;

            if (retryBackoffMillis == 0)
            {
                retryBackoffMillis = Intervals.RETRY_BACKOFF_SECONDS * 1000;
            }
            else
            {
                retryBackoffMillis = retryBackoffMillis * 2;
            }

            // Each backoff is added to the already scheduled time, not to the current time.
            nextTransmitMillis = nextTransmitMillis + retryBackoffMillis;
        }
        else // give up for now
        {
            long sendTime = Intervals.REPORT_INTERVAL_SECONDS * 1000;
            nextTransmitMillis = nextTransmitMillis + sendTime;
            retryBackoffMillis = sendTime;
        }
    }

    /**
     * Callback from http post utility. Adds pending results to the queue.
     */
    public final void onTransmissionResult(TransactionResult result)
    {
        synchronized (this)
        {
            // processNextResult removes results from the same queue under the same lock.
            pendingResults.add(result);
        }

        // Announce that a result is waiting to be processed
        Intent resultPingIntent = new Intent();
        // One broadcast is sent per queued result, and processNextResult takes one result per
        // call.
        resultPingIntent.setAction("com.velnovel.android.mdmpaid.REPORT_RESULT");
        context.sendBroadcast(resultPingIntent);
    }

    /**
     * Find out whether time has expired since the last request
     * @param curTime Current timestamp
     * @return Milliseconds until the pending report request expires, or -1 if there is none
     */
    public final synchronized long timeUntilReportAllowed(long curTime)
    {
        if (true == reportSent)
        {
            long timeDiff = curTime - transmitStartMillis;
            // A report counts as pending for two minutes after transmitStartMillis. Example:
            // started at 1,000,000 and asked at 1,030,000, it returns 1,120,000 - 1,030,000 =
            // 90,000 if TWO_MINUTES * 1000 is 120,000. A negative difference, or one past the
            // window, clears reportSent; a pass in the millisecond of the send still waits.
            if (timeDiff < (Intervals.TWO_MINUTES * 1000) &&
                timeDiff >= 0)
            {
                long msecTimeout = (transmitStartMillis
                                    + (Intervals.TWO_MINUTES * 1000))
                                    - curTime;
                return msecTimeout;
            }
            else
            {
                // If we're here request probably timed out or something
                reportSent = false;
            }
        }
        // -1 means no report is pending, including right after a stale flag has been cleared
        // above.
        return -1;
    }

    /**
     * Removes the next pending result from the queue and processes it.
     */
    public final void processNextResult()
    {
        TransactionResult nextResult;
        TransactionType transactionType;

        // Get result from the queue
        synchronized (this)
        {
            // An empty queue only logs.
            if (pendingResults.size() == 0)
            {
                PersistentLogger.error("MdmDataReporter", "No report elements to parse");

                return;
            }

            try
            {
                // Results are taken oldest first.
                nextResult = pendingResults.remove(0);
            }
            catch (IndexOutOfBoundsException ex)
            {
                PersistentLogger.error("MdmDataReporter", "Could not find report");
                return;
            }

            //  Check message type and acceptable status
            transactionType = nextResult.getTransactionType();
            // A result whose pending flag is already down is dropped. For reports, this includes a
            // reply that arrives after timeUntilReportAllowed cleared reportSent at the end of its
            // two-minute window.
            if (transactionType == TransactionType.REPORT)
            {
                if (reportSent == true)
                {
                    PersistentLogger.debug("MdmDataReporter", "Received report response");
                    reportSent = false;
                }
                else
                {
                    PersistentLogger.debug("MdmDataReporter", "Report was not sent");
                    return;
                }
            }
            else if (transactionType == TransactionType.CHECK_IN)
            {
                if (checkInSent == true)
                {
                    PersistentLogger.debug("MdmDataReporter", "Received check in response");
                    checkInSent = false;
                }
                else
                {
                    PersistentLogger.debug("MdmDataReporter", "Check in was not sent");
                    return;
                }
            }
            else if (transactionType == TransactionType.REGISTER)
            {
                if (registerPending == true)
                {
                    PersistentLogger.debug("MdmDataReporter", "Received registration response");
                    registerPending = false;
                }
                else
                {
                    PersistentLogger.debug("MdmDataReporter", "Register was not sent");
                    return;
                }
            }
        }

        // A timeout or exception stops here. A result that reports none of success, timeout or
        // exception is treated like a success and parsed.
        if (nextResult.isSuccess() == true)
        {
            // Transmission completed successfully
            PersistentLogger.debug("MdmDataReporter", "Transmission was successful");
        }
        else if (nextResult.isTimedOut() == true)
        {
            // Transmission timed out
            PersistentLogger.error("MdmDataReporter", "Transmission timed out");

            // For a report or check-in nothing more happens here. The flag is already down, and
            // for reports scheduleRetry already moved the next transmission when the send started.
            handleTransmissionFailure(transactionType);

            return;
        }
        else if (nextResult.isException() == true)
        {
            // Transmission received exception
            PersistentLogger.error("MdmDataReporter", "Transmission exception: " + nextResult.getMessage());
            
            handleTransmissionFailure(transactionType);

            return;
        }

        PersistentLogger.debug("MdmDataReporter", "Results: " + nextResult.describe());
        StringBuilder serverResponse = nextResult.getResponseBody();
        PersistentLogger.debug("MdmDataReporter", "Received Response: " + serverResponse);
        
        // Parse response status, if possible
        if (parseResponse(transactionType, serverResponse) == false)
        {
            // Only a registration reports the failure outward. A rejected report keeps the backoff
            // scheduleRetry added, so runDueTasks sends again later.
            if (transactionType == TransactionType.REGISTER)
            {
                Intent registrationIntent = new Intent();
                registrationIntent.setAction("com.velnovel.android.mdmpaid.REGISTER_RESPONSE");
                registrationIntent.putExtra("status", "fail");
                context.sendBroadcast(registrationIntent);
            }
        }
        else
        {
            if (transactionType == TransactionType.CHECK_IN)
            {
                // sendCheckIn reads this setting and stops sending check-ins once it is 1.
                MbmContentProvider.getInstance().setSetting("registered", "1");
            }
        }
    }
    
    /**
     * Only registration failures are reported outward, as a "timeout" status broadcast, whether
     * the transport timed out or threw. Check-in and report failures need nothing more: their
     * flags were already lowered and reports were already rescheduled.
     */
    private static void handleTransmissionFailure(TransactionType transactionType)
    {
        if (transactionType == TransactionType.REGISTER)
        {
            Intent registrationIntent = new Intent();
            registrationIntent.setAction("com.velnovel.android.mdmpaid.REGISTER_RESPONSE");
            registrationIntent.putExtra("status", "timeout");
            context.sendBroadcast(registrationIntent);
        }
    }
    
    /**
     * Builds the report of plans and applications and their network usage statistics
     * @param lastStatsUpdate Date status of last calendar update
     * @param currentStatsUpdate Date status of current calendar update
     * @return XML String, or null if there is nothing to report
     */
    private static String buildDataReport(String lastStatsUpdate, String currentStatsUpdate)
    {
        // Create a new xml doc
        Document doc = newDocument();

        // The report is an mdmserver root holding an id element, followed by the four tables that
        // addPlanModes appends.
        Element root = doc.createElement("mdmserver");
        doc.appendChild(root);

        Element id = doc.createElement("id");
        id.setAttribute("guid", guid);
        id.setAttribute("hardwareid", hardwareId);
        id.setAttribute("mdmversion", mdmVersion);
        id.setAttribute("osversion", "Android OS " + osVersion);
        // On a first run there is no earlier update, so lastupdate is left out and only
        // currentupdate is sent.
        if (firstRun != true)
        {
            id.setAttribute("lastupdate", lastStatsUpdate);
        }
        id.setAttribute("currentupdate", currentStatsUpdate);
        
        CalendarDate timeNow = new CalendarDate(System.currentTimeMillis(), '\0');
        timeNow.getGmtOffsetSeconds();
        // utctime is the time the report is built, not either end of the reporting window.
        id.setAttribute("utctime", timeNow.toDateString());
        
        root.appendChild(id);
        
        String postString = null;
        
        // With no plan modes, or no plan or app stat rows, there is nothing to send and null is
        // returned; runDueTasks then schedules a retry.
        if (addPlanModes(doc, root) == false)
        {
            return null;
        }

        try
        {
            // Serialization errors also become null, so callers only need the null check.
            postString = documentToString(doc);
        }
        catch (Exception ex)
        {
            PersistentLogger.error("MdmDataReporter","getDocumentString Exception");
            postString = null;
        }
        
        PersistentLogger.debug("MdmDataReporter", "Data report: " + postString);

        return postString;
    }

    /**
     * Creates a XML report in document object format
     * @return XML document object
     */
    private static Document newDocument()
    {
        // Create a new xml doc
        DocumentBuilder docBuilder = null;
        
        // A fresh factory and builder are made on every call.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory
                .newInstance();
        try
        {
            docBuilder = docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException ex)
        {
            PersistentLogger.error("MdmDataReporter", "Could not get new document builder: " + ex.getMessage());
        }

        return docBuilder.newDocument();
    }
    
    /**
     * Converts document object into string
     * @param doc XML document
     * @return Plain text String object
     */
    private static String documentToString(Document doc)
    {
        // Create a new xml transformer
        Transformer transformer = null;
        
        TransformerFactory transFactory = TransformerFactory.newInstance();
        try
        {
            transformer = transFactory.newTransformer();
        }
        catch (TransformerConfigurationException ex)
        {
            PersistentLogger.error("MdmDataReporter","Could not get new transformer: " + ex.getMessage());
            return null;
        }

        // Get the xml document representation as a string
        Properties outputProps = new Properties();
        // The XML declaration is kept and the output is indented. Because the result goes to a
        // StringWriter, the UTF-16 setting only changes the encoding named in the declaration, not
        // the Java string itself.
        outputProps.put("omit-xml-declaration", "no");
        outputProps.put("indent", "yes");        
        outputProps.put("encoding", "UTF-16");
        
        transformer.setOutputProperties(outputProps);

        StringWriter domWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(domWriter);

        DOMSource domSource = null;
        
        try
        {
            domSource = new DOMSource(doc);
        }
        catch (Exception ex)
        {
            PersistentLogger.error("MdmDataReporter", "DOMSource Exception");
            return null;
        }

        try
        {
            transformer.transform(domSource, streamResult);
        }
        catch (TransformerException ex)
        {
            PersistentLogger.error("MdmDataReporter","Could not transform report: " + ex.getMessage());
            return null;
        }
        catch (NullPointerException npe)
        {
            PersistentLogger.error("MdmDataReporter", "Could not transform report, NULL POINTER: " + npe.getMessage());
            return null;
        }
        
        String xmlString = null;
        try
        {
            xmlString = domWriter.toString();
            
        }
        catch (Exception ex)
        {
            PersistentLogger.error("MdmDataReporter", "toString Exception");
            return null;
        }
        
        // Sanitizing runs on the finished text, so control characters are dropped and non-ASCII
        // characters escaped everywhere, attribute values included.
        String xmlStringFinal = sanitizeXml(xmlString);
        
        return xmlStringFinal;
    }
    
    /**
     * Adds a plan mode node for each plan and subscriber in the reporter database
     * @param doc XML report
     * @param root Base tag for plan modes
     * @return <code>true</code> if there are plan stats to report
     * @return <code>false</code> if there are no plan stats to report
     */
    private static boolean addPlanModes(Document doc, Element root)
    {
        // idplanmode is the HashMap key
        HashMap<String, Integer> idplanmode = new HashMap<String, Integer>(3);
        
        // Each row, with a plan id in column 0 and a subscriber hash in column 1, gets a number
        // counting up from 1, and the key "planId-hash" maps to it. Rows (1, "U/A") then (3,
        // "U/A") give ids 1 and 2 under the keys "1-U/A" and "3-U/A".
        Cursor cur = MbmContentProvider.getPlanModes();
        if (cur == null)
        {
            PersistentLogger.error("MdmDataReporter", "Could not get plan reporter stats");
            return false;
        }
        else if (!cur.moveToFirst())
        {
            // No plan modes means no report at all, and nothing is appended to root.
            cur.close();
            return false;
        }
        
        // The four tables are filled first and appended to root only at the end, and only if there
        // is stat data.
        Element planmodeTable = doc.createElement("table");
        planmodeTable.setAttribute("table", "planmode");
        Element appTable = doc.createElement("table");
        appTable.setAttribute("table", "app");
        Element pstatTable = doc.createElement("table");
        pstatTable.setAttribute("table", "planstats");
        Element astatTable = doc.createElement("table");
        astatTable.setAttribute("table", "appstats");
        
        int idplanmode_value = 1;
        do
        {
            int plan_id = cur.getInt(0);
            String sub_sha256 = cur.getString(1);
            
            Element planmode = doc.createElement("planmode");
            planmode.setAttribute("id", Integer.toString(idplanmode_value));
            planmode.setAttribute("idinf", Integer.toString(plan_id));
            planmode.setAttribute("sub_sha256", sub_sha256);
            
            planmodeTable.appendChild(planmode);

            // A repeated plan and hash pair keeps both planmode elements, but its key maps to the
            // later id.
            idplanmode.put(Integer.toString(plan_id)+'-'+sub_sha256, idplanmode_value);
            idplanmode_value++;
        } while (cur.moveToNext());
        cur.close();
        
        // addPlanStats and addAppStats look rows up by the same key. On an unknown key, either one
        // resets the reporter stats and stops early, leaving the elements it already added in
        // place.
        addPlanStats(doc, idplanmode, pstatTable);
        addAppStats(doc, idplanmode, appTable, astatTable);
        
        // The app table alone does not count, since app elements are added for every package seen
        // even when no astat row follows.
        if (pstatTable.hasChildNodes() || astatTable.hasChildNodes())
        {
            root.appendChild(planmodeTable);
            root.appendChild(appTable);
            root.appendChild(pstatTable);
            root.appendChild(astatTable);
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Gathers statistics from the plan stats database and adds to report
     * @param doc XML report
     * @param idplanmode List of plan modes
     * @param table PlanStats XML document object
     */
    private static void addPlanStats(Document doc, HashMap<String, Integer> idplanmode, Element table)
    {
        // Rows are read in the order the provider returns them. Adjacent rows with the same plan
        // id and hash are treated as running totals, so each emits its increase over the row
        // before. The first row of a group, or a row after a day change, emits its own totals.
        Cursor cur = MbmContentProvider.getPlanReporterStats();
        
        if (cur == null)
        {
            return;
        }
        else if (!cur.moveToFirst())
        {
            cur.close();
            return;
        }
        
        // These starting values match no real row, so the first row is always treated as the start
        // of a group.
        int lastDb = -1;
        String last_sha256 = "-1";
        
        
        long lastUl = 0;
        long lastDl = 0;
        
        CalendarDate nextDay = null;
        // newDay is raised when a row's day differs from the previous row's, and it is lowered
        // again before that same row finishes.
        boolean newDay = false;
        CalendarDate recordDate = null;
        CalendarDate lastDate = null;

        do
        {
            int id = cur.getInt(0);
            String sub_sha256 = cur.getString(1);
            String datetime_st = cur.getString(2);
            String datetime_fi = cur.getString(3);
            int GMTOffset = cur.getInt(4);
            long bytes_ul = cur.getLong(5);
            long bytes_dl = cur.getLong(6);
            int active = cur.getInt(7);
            String ssid = cur.getString(8);
            int cell_id = cur.getInt(9);
            String operator_name = cur.getString(10);
            String country_iso = cur.getString(11);
            int e_existence_id =  cur.getInt(12);


            if (!newDay)
            {
                try
                {
                    // The start time is shifted by the row's own offset before its day of month is
                    // compared. If it cannot be parsed, recordDate keeps the previous row's value,
                    // so no day change is seen for this row.
                    recordDate = new CalendarDate(datetime_st, true);
                    recordDate.addSeconds(GMTOffset);
                }
                catch (ParseException ex)
                {
                    
                }
                // The first row has no previous date, so it never starts a new day.
                if ( recordDate != null && lastDate != null && recordDate.getDayOfMonth() != lastDate.getDayOfMonth())
                {
                    newDay = true;
                    nextDay = recordDate;
                    
                }
            }
            else
            {
                nextDay = lastDate;
            }
            
            int plan = -1;
            // Every row must map to a planmode id built in addPlanModes. Otherwise the reporter
            // stats are cleared and the method stops, leaving the pstat elements already appended,
            // which addPlanModes may still send.
            if (idplanmode.containsKey(Integer.toString(id)+'-'+sub_sha256))
            {
                plan = idplanmode.get(Integer.toString(id)+'-'+sub_sha256);
            }
            else
            {
                //THIS SHOULD BE IMPOSSIBLE
                PersistentLogger.error("MdmDataReporter", "Reporter database has been corrupted");
                cur.close();

                MbmContentProvider.resetReporterStats(null);
                return;
            }

            
            
            long appUl = 0L;
            long appDl = 0L;
            // Two adjacent rows for plan 2 with the same hash and existence id 0, with bytes_ul of
            // 1,000 then 1,500, report 1,000 and then 500. If the second row starts a new day, it
            // reports 1,500.
            if (lastDb == id && last_sha256.equals(sub_sha256))
            {
                if (newDay == false)
                {
                    appDl = bytes_dl - lastDl;
                    appUl = bytes_ul - lastUl;
                }
                else
                {
                    
                    PersistentLogger.debug("MdmDataReporter", "Plan id " + id+" rolled over at: "+nextDay.toDateString());

                    appUl = bytes_ul;
                    appDl = bytes_dl;
                    newDay = false;
                }
            }
            else if (e_existence_id == 0)
            {
                // A group's first row is reported whole only when its existence id is 0. Otherwise
                // its counts stay zero and it is not emitted, but it still becomes the base for
                // the next row's increase.
                appDl = bytes_dl;
                appUl = bytes_ul;
                newDay = false;
            }
            else
            {
                newDay = false;
            }
            
            boolean planData = false;
            // Plan 1 is always emitted when its existence id is 0, even with no traffic; other
            // plans need traffic or an active value of 1.
            if (id == 1)
            {
                planData = true;
            }
            else if (appUl != 0 || appDl != 0 || active == 1)
            {
                planData = true;
            }

            if ( (e_existence_id == 0 ) && (planData == true) )
            {
                Element planStat = doc.createElement("pstat");

                planStat.setAttribute("idplanmode", Integer.toString(plan));
                planStat.setAttribute("datetime_st", datetime_st);
                planStat.setAttribute("datetime_fi", datetime_fi);
                planStat.setAttribute("GMToffset",  Integer.toString(GMTOffset));
                planStat.setAttribute("bytes_ul", Long.toString(appUl));
                planStat.setAttribute("bytes_dl", Long.toString(appDl));
                planStat.setAttribute("active", Integer.toString(active));
                // ssid, cell_id, country_iso and operator_name are left out when they are null,
                // empty or zero.
                if (ssid != null && !ssid.equals(""))
                {
                    planStat.setAttribute("ssid", ssid);
                }
                if (cell_id != 0)
                {
                    planStat.setAttribute("cell_id", Integer.toString(cell_id));
                }
                if (country_iso != null && !country_iso.equals(""))
                {
                    planStat.setAttribute("country_iso", country_iso);
                }
                if (operator_name != null && !operator_name.equals(""))
                {
                    planStat.setAttribute("operator_name", operator_name);
                }
                
                table.appendChild(planStat);
            }
            
            // The trackers move on every row, emitted or not, so each increase is taken against
            // the immediately previous row.
            lastDl = bytes_dl;
            lastUl = bytes_ul;
            lastDate = recordDate;            
            last_sha256 = sub_sha256;
            lastDb = id;
        } while (cur.moveToNext());
        
        cur.close();
    }
    
    /**
     * Gather statistics for each application from the appstat database
     * @param doc XML report
     * @param idplanmode List of plan modes
     * @param appTable Application statistics table
     * @param astatTable Application usage statistics table
     */
    private static void addAppStats(Document doc, HashMap<String, Integer> idplanmode, Element appTable, Element astatTable)
    {        
        // Add all the app stats
        HashMap<String, Integer> appid = new HashMap<String, Integer>(10);
        // App ids count up from 1 in first-seen order and are keyed by package name only. The
        // readable name comes from the first row seen for that package.
        int nextappid = 1;
        
        String last_app_name = "";
        String last_sha256 = "-1";
        int lastDb = -1;
        
        long lastUl = 0;
        long lastDl = 0;

        boolean newDay = false;
        CalendarDate nextDay = null;
        CalendarDate recordDate = null;
        CalendarDate lastDate = null;
        // The rows use the plan stats layout with the package and app name after the hash and no
        // active column.
        Cursor cur = MbmContentProvider.getAppReporterStats();
        
        if (cur == null)
        {
            return;
        }
        else if (!cur.moveToFirst())
        {
            cur.close();
            return;
        }
        
        do
        {
            int id = cur.getInt(0);
            String sub_sha256 = cur.getString(1);
            String app_name = cur.getString(2);
            String app_human_name = cur.getString(3);
            String datetime_st = cur.getString(4);
            String datetime_fi = cur.getString(5);
            int GMTOffset = cur.getInt(6);
            long bytes_ul = cur.getLong(7);
            long bytes_dl = cur.getLong(8);
            String ssid = cur.getString(9);
            int cell_id = cur.getInt(10);
            String operator_name = cur.getString(11);
            String country_iso = cur.getString(12);
            int e_existence_id =  cur.getInt(13);

            long appRxDelta = 0L;
            long appTxDelta = 0L;
            
            // Day changes are found as in addPlanStats, from the start time plus the row's own
            // offset.
            if (!newDay)
            {
                try
                {
                    recordDate = new CalendarDate(datetime_st, true);
                    recordDate.addSeconds(GMTOffset);
                }
                catch (ParseException ex)
                {
                    
                }
                if ( recordDate != null && lastDate != null && recordDate.getDayOfMonth() != lastDate.getDayOfMonth())
                {
                    newDay = true;
                    nextDay = recordDate;
                    
                }
            }
            else
            {
                nextDay = lastDate;
            }
            
            
            int plan = -1;
            // As in addPlanStats, an unknown plan and hash clears the reporter stats and stops;
            // app and astat elements already added stay.
            if (idplanmode.containsKey(Integer.toString(id)+'-'+sub_sha256))
            {
                plan = idplanmode.get(Integer.toString(id)+'-'+sub_sha256);
            }

            else
            {
                //THIS SHOULD BE IMPOSSIBLE
                PersistentLogger.error("MdmDataReporter", "Reporter database has been corrupted");
                cur.close();

                MbmContentProvider.resetReporterStats(null);
                return;
            }
            
            
            int app = 0;
            if (appid.containsKey(app_name))
            {
                app = appid.get(app_name);
            }
            else
            {
                // A new package gets its app element at once, whether or not any astat row for it
                // is emitted later.
                appid.put(app_name, nextappid);
                Element appElem = doc.createElement("app");
                appElem.setAttribute("id", Integer.toString(nextappid));
                appElem.setAttribute("apppackage", app_name);
                appElem.setAttribute("appname", app_human_name);

                appTable.appendChild(appElem);
                
                app = nextappid;
                nextappid++;
            }
           
            // Increases are taken only between adjacent rows with the same package, plan id and
            // hash. A row after a different package uses its own totals.
            if (last_app_name.equals(app_name) && lastDb == id && last_sha256.equals(sub_sha256))
            {
                if (newDay == false)
                {
                    appTxDelta = bytes_ul - lastUl;
                    appRxDelta = bytes_dl - lastDl;
                }
                else
                {
                    
                    PersistentLogger.debug("MdmDataReporter", "Plan id " + id+", app "+app_name+" rolled over at: "+nextDay.toDateString());
                    PersistentLogger.debug("MdmDataReporter", "Rolled over at: "+nextDay.toDateString());
                    appTxDelta = bytes_ul;
                    appRxDelta = bytes_dl;
                    newDay = false;
                }

            }
            else if (e_existence_id == 0)
            {
                appRxDelta = bytes_dl;
                appTxDelta = bytes_ul;
                newDay = false;

            }
            else
            {
                newDay = false;

            }

            // Emitted only for existence id 0 and a non-zero upload or download change. Null,
            // empty or zero optional attributes are left out, as in pstat.
            if ( (e_existence_id == 0 ) && ( (appTxDelta != 0) || (appRxDelta != 0) ) )
            {
                Element appUsageElement = doc.createElement("astat");

                appUsageElement.setAttribute("idapp", Integer.toString(app));
                appUsageElement.setAttribute("idplanmode", Integer.toString(plan));
                appUsageElement.setAttribute("datetime_st", datetime_st);
                appUsageElement.setAttribute("datetime_fi", datetime_fi);
                appUsageElement.setAttribute("GMToffset",  Integer.toString(GMTOffset));
                appUsageElement.setAttribute("bytes_ul", Long.toString(appTxDelta));
                appUsageElement.setAttribute("bytes_dl", Long.toString(appRxDelta));

                if (ssid != null && !ssid.equals(""))
                {
                    appUsageElement.setAttribute("ssid", ssid);
                }
                if (cell_id != 0)
                {
                    appUsageElement.setAttribute("cell_id", Integer.toString(cell_id));
                }
                if (country_iso != null && !country_iso.equals(""))
                {
                    appUsageElement.setAttribute("country_iso", country_iso);
                }
                if (operator_name != null && !operator_name.equals(""))
                {
                    appUsageElement.setAttribute("operator_name", operator_name);
                }

                astatTable.appendChild(appUsageElement);
            }
            
            // The trackers move on every row, as in addPlanStats.
            lastUl = bytes_ul;
            lastDl = bytes_dl;
            last_app_name = app_name;
            lastDb = id;
            last_sha256 = sub_sha256;
            lastDate = recordDate;
        } while (cur.moveToNext());
        
        cur.close();
    }
    
    /**
     * Removes invalid characters from xml and escapes non-ASCII characters
     * @param value Contents of XML file
     * @return Sanitized string
     */
    private static String sanitizeXml(String value)
    {
        StringBuilder sb = new StringBuilder();

        for (int index = 0; index < value.length(); index++)
        {
            int codePoint = value.codePointAt(index);

            // Skip the low surrogate of a supplementary character
            int increaseBy = Character.charCount(codePoint);
            if (increaseBy == 2)
            {
                index = index + 1;
            }

            // Control characters below 32 are dropped, except tab, line feed and carriage return,
            // so a stray character 1 in an app name vanishes from the output.
            if (codePoint < 32 && !(codePoint == 9 || codePoint == 10 || codePoint == 13))
            {
                continue;
            }
            // Anything above 126 becomes a decimal character reference, so the output is plain
            // ASCII. For example, é becomes "&#233;", U+1F600 becomes "&#128512;" and DEL becomes
            // "&#127;". Markup is ASCII and passes through unchanged.
            if (codePoint > 126)
            {
                sb.append("&#" + Integer.toString(codePoint) + ";");
            }
            else
            {
                // Printable ASCII passes through unchanged, including markup and any entity text
                // the serializer has already written.
                sb.append((char) codePoint);
            }
        }

        return sb.toString();
    }
    
    /**
     * Handles responses to requests
     * @param type Type of request
     * @param respStr Response contents (plain text)
     * @return <code>true</code> if no errors detected
     * @return <code>false</code> if there were errors reported
     */
    private boolean parseResponse(TransactionType type, StringBuilder respStr)
    {
        try
        {
            // This is an instance method because it uses dateFormat, which initialize creates.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try
            {
                // Refusing DOCTYPE declarations keeps a reply from declaring entities. A parser
                // that lacks the feature throws, the exception is ignored, and parsing goes on
                // with the parser's defaults.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException ex)
            {
                // Feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A null body throws here, and the outer handler turns that into false.
            CharArrayReader caR = new CharArrayReader(new String(respStr).toCharArray());
            
            InputSource is = new InputSource(caR);
            Document doc = db.parse(is);
            Element root = doc.getDocumentElement();

            String rootName = root.getNodeName();
            // Each failed structural check logs and returns false. processNextResult then
            // broadcasts "fail" for a registration and does nothing more for the other types.
            if (!rootName.contentEquals("mdmserver")) 
            {
                PersistentLogger.error("MdmDataReporter", "Root is invalid: " + root.getNodeName());
                return false;
            }

            // The first response element found anywhere below the root is used; any others are
            // ignored.
            NodeList respList = root.getElementsByTagName("response");
            if (respList.getLength() == 0)
            {
                PersistentLogger.error("MdmDataReporter", "Response node is missing from reply");

                return false;
            }

            Element response = (Element) respList.item(0);
            if (response == null)
            {
                PersistentLogger.error("MdmDataReporter", "Response node is null");
                return false;
            }

            String statusStr = response.getAttribute("status");
            if (statusStr == null)
            {
                PersistentLogger.error("MdmDataReporter", "Response is missing status code");
                return false;
            }

            // Registration replies go to handleRegisterResponse before the OK check, since
            // statuses such as "OverLimit" still count as handled there.
            if (type == TransactionType.REGISTER)
            {
                return handleRegisterResponse(response, statusStr);
            }

            if (!statusStr.equals("OK"))
            {
                PersistentLogger.error("MdmDataReporter", "Response status code is: " + statusStr);
                return false;
            }

            // A check-in needs nothing more than status OK; processNextResult then marks the
            // device registered.
            if (type == TransactionType.CHECK_IN)
            {
                return true;
            }

            String updateTimeStr = response.getAttribute("currentupdate");
            if (updateTimeStr == null)
            {
                PersistentLogger.error("MdmDataReporter", "Response is missing current upate time");
                return false;
            }
            else if (updateTimeStr.equals(""))
            {
                PersistentLogger.error("MdmDataReporter", "Current update time string is empty");
                return false;
            }

            String serverTimeStr = response.getAttribute("servertime");
            if (serverTimeStr == null)
            {
                PersistentLogger.error("MdmDataReporter", "Response is missing server time");
                return false;
            }

            // servertime is parsed with dateFormat in GMT. Text that does not fit the pattern
            // throws ParseException, which the outer handler turns into false.
            long serverTimeMillis = dateFormat
                                    .parse(serverTimeStr).getTime();
            if (serverTimeMillis <= 0)
            {
                PersistentLogger.error("MdmDataReporter", "serverTimeMillis is invalid: " + serverTimeMillis);
                return false;
            }

            // currentupdate must parse to exactly lastTransmitMillis, which runDueTasks set to the
            // report's end time when it started the send. A reply to an earlier report, or to a
            // send replaced since, fails this match.
            long parseMillis = dateFormat.parse(updateTimeStr).getTime();
            if (parseMillis == lastTransmitMillis)
            {
                // Adjust the next transmit time
                // scheduleRetry already ran when this report was handed to the sender, so its
                // backoff is taken back out before adding a full interval. Example: transmit due
                // at T with a first backoff B, so scheduleRetry moved it to T + B; here it becomes
                // T + B - B + REPORT_INTERVAL_SECONDS * 1000. After five retries scheduleRetry added
                // a full interval and kept it as the backoff, so the time stays
                // T + REPORT_INTERVAL_SECONDS * 1000.
                nextTransmitMillis = nextTransmitMillis
                                     - retryBackoffMillis;
                nextTransmitMillis = nextTransmitMillis
                                     + (Intervals.REPORT_INTERVAL_SECONDS * 1000);

                // With the retry counters zeroed, the next failed send starts again at the
                // smallest backoff.
                transmitRetries = 0;
                retryBackoffMillis = 0;
                
                PersistentLogger.debug("MdmDataReporter", "Reset stats!");
                // completeUpdate resets the stats from reportStartMillis, stores the latest period
                // again and clears firstRun.
                completeUpdate();

                // Get list of commands
                NodeList commands = root.getElementsByTagName("command");

                // Without commands, the server time becomes the last command time, which is where
                // the next report's window starts.
                if (commands.getLength() == 0)
                {
                    setLastCommand(serverTimeMillis, serverTimeStr);
                }

                // Process each command
                boolean error = false;

                // Each command is saved first and then applied, and both steps run even if saving
                // failed. A failure anywhere leaves last_command unchanged, so the next report
                // window still starts from the old time while the good commands stay applied.
                for (int curCommand = 0; curCommand < commands.getLength(); 
                        curCommand++)
                {
                    Element cmdElem = (Element) commands.item(curCommand);

                    if (cmdElem == null)
                    {
                        PersistentLogger.error("MdmDataReporter", "Got null command node");
                        error = true;
                    }
                    else
                    {
                        String datetimeValue = cmdElem.getAttribute("datetime");
                        String commandValue = cmdElem.getAttribute("command");
                        String argumentsValue = cmdElem.getAttribute("arguments");

                        if (datetimeValue == null)
                        {
                            PersistentLogger.error("MdmDataReporter", "Got null datetime");
                            
                            error = true;
                        }
                        else if (commandValue == null)
                        {
                            PersistentLogger.error("MdmDataReporter", "Got null command");
                            
                            error = true;
                        }
                        else if (argumentsValue == null)
                        {
                            PersistentLogger.error("MdmDataReporter", "Got null arguments");
                            error = true;
                        }
                        else
                        {
                            // Saved commands are what initialize applies again on the next start.
                            if (!MbmContentProvider.saveCommand(datetimeValue, commandValue, argumentsValue))
                            {
                                PersistentLogger.error("MdmDataReporter", "Could not save command: " +
                                                         commandValue + "="
                                                         + argumentsValue);

                                error = true;
                            }

                            if (!applyCommand(commandValue, argumentsValue))
                            {
                                PersistentLogger.error("MdmDataReporter", "Could not apply command: "
                                                         + commandValue
                                                         + "=" + argumentsValue);
                                error = true;
                            }

                        }
                    }
                }

                if (error == false)
                {
                    setLastCommand(serverTimeMillis, serverTimeStr);
                }
            }
            else
            {
                // A mismatch leaves the schedule and backoff as scheduleRetry set them, so the
                // report is sent again later.
                PersistentLogger.error("MdmDataReporter", "parseMillis: " + parseMillis
                                                 + ", lastTransmitMillis: "
                                                 + lastTransmitMillis);

                PersistentLogger.error("MdmDataReporter", "Received last update != last transmit: "
                                 + updateTimeStr + "!="
                                 + lastTransmit);

                return false;
            }
        }
        catch (Exception ex)
        {
            // Any exception, parsing errors included, is logged and counted as a failed reply.
            PersistentLogger.error("MdmDataReporter", "Could not parse response: " + ex.getMessage());
            
            return false;
        }

        return true;
    }

    /**
     * Checks contents of registration response
     * @param response Response string
     * @param statusStr Status message
     * @return <code>true</code> if registration response has no errors
     * @return <code>false</code> if registration was not accepted
     */
    private static boolean handleRegisterResponse(Element response, String statusStr)
    {
        // An empty status is broadcast as "timeout" but returns true, so processNextResult does
        // not also broadcast "fail".
        if ( (statusStr == null) || statusStr.equals("") )
        {
            PersistentLogger.error("MdmDataReporter", "Registration did not complete");

            Intent registrationIntent = new Intent();
            registrationIntent.setAction("com.velnovel.android.mdmpaid.REGISTER_RESPONSE");
            registrationIntent.putExtra("status", "timeout");
            context.sendBroadcast(registrationIntent);
            return true;
        }
        else if (statusStr.equals("OverLimit"))
        {
            // Going over the limit is likewise broadcast here on its own and returns true.
            PersistentLogger.error("MdmDataReporter", "Registration limit exceeded");

            Intent registrationIntent = new Intent();
            registrationIntent.setAction("com.velnovel.android.mdmpaid.REGISTER_RESPONSE");
            registrationIntent.putExtra("status", "over_limit");
            context.sendBroadcast(registrationIntent);
            return true;
        }
        else if (!statusStr.equals("OK"))
        {
            // Any other status returns false, and processNextResult then broadcasts "fail".
            PersistentLogger.error("MdmDataReporter", "Registration rejected");
            return false;
        }

        String endDateStr = response.getAttribute("enddate");
        if (endDateStr == null)
        {
            PersistentLogger.error("MdmDataReporter", "Response is missing end date");

            return false;
        }

        CalendarDate endDate;
        try
        {
            // An end date that cannot be parsed also returns false and leads to a "fail"
            // broadcast.
            endDate = new CalendarDate(endDateStr);
        }
        catch (ParseException ex)
        {
            return false;
        }

        // The default time zone is applied before the date is read as milliseconds.
        endDate.useDefaultTimeZone();
        long endTimeMillis = endDate.getTimeMillis();
        
        // The stored expiry is one day after the end date. It is computed here but only saved
        // after the millisecond check below passes.
        CalendarDate expDate = new CalendarDate(endDate.getTimeMillis(), (byte) 0);
        expDate.addDays( 1 );

        if (endTimeMillis <= 0)
        {
            PersistentLogger.error("MdmDataReporter", "endTimeMillis is invalid: " + endTimeMillis);

            return false;
        }
        
        // On success the expiry and the licensed flag are saved first. Three broadcasts follow in
        // order: the licensing change, the registration result, and a request for a reporter
        // check-in.
        provider.setSetting("demo_expiry", expDate.toDateString());
        
        MbmContentProvider.getInstance().setSetting("licensed", "1");
        
        Intent licensingIntent = new Intent();
        licensingIntent.setAction("com.velnovel.android.mdmpaid.LICENSING_CHANGE");
        licensingIntent.putExtra("status", "success");
        context.sendBroadcast(licensingIntent);
        
        Intent registrationIntent = new Intent();
        registrationIntent.setAction("com.velnovel.android.mdmpaid.REGISTER_RESPONSE");
        registrationIntent.putExtra("status", "success");
        context.sendBroadcast(registrationIntent);
        
        Intent checkInIntent = new Intent();
        checkInIntent.setAction("com.velnovel.android.mdmpaid.REPORTER_CHECK_IN");
        context.sendBroadcast(checkInIntent);

        return true;
    }

    /**
     * Store latest used command
     * @param serverTimeMillis New value for last used command
     * @param serverTimeStr New string for last used command
     */
    private static void setLastCommand(long serverTimeMillis, String serverTimeStr)
    {
        // lastCommandMillis is the start of the next report window in runDueTasks, and the
        // persisted value is what initialize reads back.
        lastCommandMillis = serverTimeMillis;
        lastCommand = serverTimeStr;

        provider.setSetting("last_command", lastCommand);
    }
    
    /**
     * Applies a command received from the server
     * @param command Command name
     * @param value Command arguments
     * @return <code>true</code> if command was able to applied
     * @return <code>false</code> if error occurred
     */
    private static boolean applyCommand(String command, String value)
    {
        int cmdId = -1;

        // A linear search over the three names; an unmatched name leaves cmdId at -1.
        for (int index = 0; index < commandNames.length; index++)
        {
            if (commandNames[index].equals(command))
            {
                cmdId = index;
            }
        }

        // Unknown names return false. initialize ignores the result, so a stored unknown command
        // is only logged.
        if (cmdId < 0)
        {
            PersistentLogger.error("MdmDataReporter", "Unknown command: " + command + "=" + value);
            
            return false;
        }

        switch (cmdId)
        {
            case 0: // Report Interval
                int reportIntervalValue = -1;
                
                try
                {
                    // A value that does not parse keeps -1 and is rejected like zero or a negative
                    // number, so "abc" and "0" fail while "3600" is accepted.
                    reportIntervalValue = Integer.parseInt(value);
                }
                catch (Exception ex)
                {
                    
                }
                
                if (reportIntervalValue <= 0)
                {
                    PersistentLogger.error("MdmDataReporter", "Report interval is invalid: " + value);

                    return false;
                }
                
                // The new interval changes a shared static on Intervals. Times already scheduled
                // stay as they are; the value is used from the next computation on, such as the
                // interval scheduleRetry adds or the range adjustSchedule checks.
                Intervals.REPORT_INTERVAL_SECONDS = reportIntervalValue;

            break;

            case 1: // Report Granularity
                int reportGranularValue = -1;
                
                try
                {
                    reportGranularValue = Integer.parseInt(value);
                }
                catch (Exception ex)
                {
                    
                }

                if (reportGranularValue <= 0)
                {
                    PersistentLogger.error("MdmDataReporter", "Report granularity is invalid: " + value);

                    return false;
                }
                
                // Granularity sets the period length used for rounding in adjustSchedule and for
                // each step of nextUpdateMillis in runDueTasks.
                Intervals.REPORT_GRANULARITY_SECONDS = reportGranularValue;

            break;
            
            case 2: // Report History
                int reportHistoryValue = -1;
                
                try
                {
                    reportHistoryValue = Integer.parseInt(value);
                }
                catch (Exception ex)
                {
                    
                }
                
                if (reportHistoryValue <= 0)
                {
                    PersistentLogger.error("MdmDataReporter", "Report max history is invalid: " + value);

                    return false;
                }
                // History sets how far back runDueTasks keeps stats when it trims before storing a
                // period.
                Intervals.REPORT_HISTORY_SECONDS = reportHistoryValue;

            break;

            default:
            break;
        }

        return true;
    }
}
