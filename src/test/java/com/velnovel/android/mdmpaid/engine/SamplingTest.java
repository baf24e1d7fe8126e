/*
 * Checks that a licensed engine's sample writes the day's download and upload for plan 1 into
 * planstats and credits the download to the harness's foreground app in appstats. A second sample
 * must add only the growth in the counters and keep a single row for the day.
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

public class SamplingTest extends EngineJob {

    @Test
    public void samplingWritesThePlansDayTotalAndTheForegroundAppsShare() throws Exception {
        engine = new EngineHarness().licensed().start();
        EngineHarness.traffic(1000, 200);
        engine.sample();

        await(() -> number("planstats", "SUM(bytes_dl)", "plan_id=1") == 1000);
        assertEquals(200, number("planstats", "SUM(bytes_ul)", "plan_id=1"));
        // The same 1000 bytes are also credited, under plan 1, to the app the harness reports in
        // the foreground.
        await(() -> number("appstats", "SUM(bytes_dl)", "package_name='" + EngineHarness.APP + "' AND plan_id=1") == 1000);

        // the next sample adds only what was counted since
        EngineHarness.traffic(1500, 200);
        engine.sample();
        // The traffic values are running counters: moving from 1000 to 1500 adds 500 down, which
        // takes the day to 1500. The row count confirms that this went into the existing row.
        await(() -> number("planstats", "SUM(bytes_dl)", "plan_id=1") == 1500);
        assertEquals("1", first("planstats", new String[] { "COUNT(*)" }, "plan_id=1"));
    }

}
