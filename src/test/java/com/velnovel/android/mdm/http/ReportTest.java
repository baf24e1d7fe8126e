/*
 * Drives a full report cycle against the report server process started with report_interval=43200.
 * reportDue seeds settings and today's plan and app usage as if the last report went out two days
 * ago. The licensed engine is then woken until a report arrives and last_command changes. The test
 * checks the posted XML and the command stored from the answer, then checks that a second report
 * sends only the 1000 bytes used since. WrongEchoTest also calls reportDue.
 */
package com.velnovel.android.mdm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.velnovel.android.mdm.constants.Intervals;
import com.velnovel.android.mdm.plan.CalendarDate;
import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.Test;

public class ReportTest extends ReporterJob {

    public ReportTest() throws Exception {
        // The argument goes to the server process on its command line. The asserts later expect
        // the answer to store a report_interval command.
        super("report_interval=43200");
    }

    /** A reporter that last reported two days ago, with today's usage on the home plan. */
    static void reportDue(EngineHarness engine) {
        // gmtAgo gives GMT timestamps: last_transmit and last_command two days back, and
        // last_update two hours back.
        engine.provider.setSetting("last_transmit", gmtAgo(2 * 86400000L));
        engine.provider.setSetting("last_update", gmtAgo(2 * 3600000L));
        engine.provider.setSetting("last_command", gmtAgo(2 * 86400000L));
        engine.provider.setSetting("reporter_enabled", "1");
        engine.provider.setSetting("registered", "1");
        // 5000 bytes downloaded today on plan 1, which the report is expected to show as a pstat
        // with bytes_dl 5000.
        com.velnovel.android.mdmpaid.TestApp.usageToday(1, 5000);
        // One appstats row for the harness's front app, with 4000 bytes downloaded, written
        // straight to the database.
        ContentValues app = new ContentValues();
        app.put("date", new CalendarDate().toDateString());
        app.put("plan_id", 1);
        app.put("package_name", EngineHarness.APP);
        app.put("app_name", "Video");
        app.put("bytes_dl", 4000);
        app.put("bytes_ul", 0);
        app.put("ssid", "");
        app.put("cell", 0);
        app.put("country", "de");
        app.put("operator", "Op");
        MbmContentProvider.getDatabaseHelper().getWritableDatabase().insert("appstats", null, app);
    }

    static String gmtAgo(long millis) {
        // The date is built from the current time minus millis, and substring(0, 19) keeps the
        // first 19 characters of its date string.
        CalendarDate then = new CalendarDate(System.currentTimeMillis() - millis, '\0');
        then.getGmtOffsetSeconds();
        return then.toDateString().substring(0, 19);
    }

    @Test
    public void aDueReportGoesOutAndTheServersCommandIsApplied() throws Exception {
        reportDue(engine);
        // an earlier report's commands, stored: a report every 6 s, in periods of 2 s
        MbmContentProvider.saveCommand(gmtAgo(86400000L), "report_interval", "6");
        MbmContentProvider.saveCommand(gmtAgo(86400000L), "report_granular", "2");
        // Read after the two saveCommand calls, so the wait below needs a command newer than those
        // from this run's answer.
        String lastCommand = MbmContentProvider.getSetting("last_command");
        engine.licensed().start();

        // Wake-ups are sent until the file holds a report's id element and last_command has moved
        // past the value read above.
        engine.awaitWithAlarms(() -> server.received().contains("<id ") && !lastCommand.equals(MbmContentProvider.getSetting("last_command")));
        String sent = server.received();
        assertTrue(sent, sent.contains("<id "));
        assertTrue(sent, sent.contains("<planmode "));
        assertTrue(sent, sent.contains("apppackage=\"" + EngineHarness.APP + "\""));
        assertTrue(sent, sent.contains("<pstat ") && sent.contains("bytes_dl=\"5000\""));
        assertTrue(sent, sent.contains("<astat ") && sent.contains("bytes_dl=\"4000\""));
        // The interval passed to the server, 43200 s, equals the app's report interval constant.
        assertEquals(43200, Intervals.REPORT_INTERVAL_SECONDS);
        // The newest stored command is report_interval, so the answer's command was applied.
        assertEquals("report_interval", newestCommand());

        // the next report carries only what was used since: the answered periods are not sent again
        EngineHarness.traffic(1000, 0);
        // The counters now show 1000 bytes received, and sample() records the change against the
        // base taken when the engine started.
        engine.sample();
        // Splitting on the id element gives 3 parts once two reports are in the file.
        engine.awaitWithAlarms(() -> server.received().split("<id ").length == 3);
        // lastIndexOf keeps only the text from the second report's id element onward.
        String second = server.received().substring(server.received().lastIndexOf("<id "));
        long bytes = 0;
        // Sums bytes_dl over every pstat element of the second report. A sum of 1000 rather than
        // 6000 shows that the 5000 already answered was not sent again.
        for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("<pstat [^>]*bytes_dl=\"(\\d+)\"").matcher(second); m.find();) {
            bytes += Long.parseLong(m.group(1));
        }
        assertEquals(second, 1000, bytes);
    }

    private static String newestCommand() {
        android.database.Cursor c = MbmContentProvider.getCommands();
        try {
            // Returns the last row's first column, or null when no commands are stored.
            return c.moveToLast() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
