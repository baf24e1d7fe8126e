/*
 * Checks that traffic sampled while the screen is off is credited to the catch-all "other"
 * package, not to the foreground app. It also checks that turning the screen on schedules the next
 * alarm within 15 seconds, and that traffic after that is credited to the foreground app again.
 */
package com.velnovel.android.mdmpaid.engine;

import static com.velnovel.android.mdmpaid.TestApp.context;
import static com.velnovel.android.mdmpaid.TestApp.first;
import static com.velnovel.android.mdmpaid.TestApp.resolver;
import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static com.velnovel.android.mdmpaid.engine.EngineHarness.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ScreenTest extends EngineJob {

    @Test
    public void whileTheScreenIsOffTrafficGoesToNoAppAndSamplingSlowsDown() throws Exception {
        engine = new EngineHarness().licensed().start();
        engine.send(Intent.ACTION_SCREEN_OFF);
        EngineHarness.traffic(1000, 0);
        engine.sample();
        await(() -> number("appstats", "SUM(bytes_dl)", "package_name='__velnovel_mbm_pkg_name_for_other__'") == 1000);
        // No row at all may exist for the foreground app, not even one with zero bytes.
        assertEquals(0, number("appstats", "COUNT(*)", "package_name='" + EngineHarness.APP + "'"));

        android.app.AlarmManager alarms = (android.app.AlarmManager) context().getSystemService(android.content.Context.ALARM_SERVICE);
        // Scheduled alarms are cleared first, so the next alarm seen is one set in response to
        // screen on.
        shadowOf(alarms).getScheduledAlarms().clear();
        engine.send(Intent.ACTION_SCREEN_ON);
        await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The delay is the trigger time minus the current elapsed realtime; the assert message
        // shows it if it is over 15000 ms.
        long wait = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - android.os.SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(wait), wait <= 15000);

        EngineHarness.traffic(1500, 0);
        engine.sample();
        // The counters went from 1000 to 1500, so only the 500 new bytes go to the foreground app
        // now that the screen is on.
        await(() -> number("appstats", "SUM(bytes_dl)", "package_name='" + EngineHarness.APP + "'") == 500);
    }
}
