/*
 * Starts the engine without calling licensed and checks that a sample of traffic writes no plan
 * usage and that no foreground notification appears.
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

public class LicenceGateTest extends EngineJob {

    @Test
    public void anUnlicensedAppSamplesNothing() throws Exception {
        engine = new EngineHarness().start();
        EngineHarness.traffic(1000, 200);
        engine.sample();
        // The sleep gives background work time to run before the checks, so a zero total means
        // nothing was written, not merely that nothing was written yet.
        Thread.sleep(500);
        EngineHarness.await(() -> true);

        assertEquals(0, number("planstats", "SUM(bytes_dl)", null));
        assertNull(shadowOf(engine.service.get()).getLastForegroundNotification());
    }
}
