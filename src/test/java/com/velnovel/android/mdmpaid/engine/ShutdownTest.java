/*
 * Checks that a shutdown broadcast makes the licensed engine credit traffic that was never
 * sampled, clear the persisted mobile stats and stop the service.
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

public class ShutdownTest extends EngineJob {

    @Test
    public void shutdownCreditsTheLastBytesAndStops() throws Exception {
        engine = new EngineHarness().licensed().start();
        EngineHarness.traffic(800, 100);
        // Traffic is set but not sampled, and a persisted mobile stats row is saved. Shutdown must
        // credit the 800 bytes down to the foreground app and remove that row.
        engine.provider.savePersistedStats(1, 2, "mobile", 1);

        engine.send(Intent.ACTION_SHUTDOWN);
        await(() -> number("appstats", "SUM(bytes_dl)", "package_name='" + EngineHarness.APP + "'") == 800);
        assertFalse(engine.provider.getPersistedStats("mobile").moveToFirst());
        // getNextStoppedService returns the intent of a stopService call, so a non-null value
        // means a service was stopped.
        Intent stop = shadowOf((android.app.Application) context()).getNextStoppedService();
        assertNotNull(stop);
    }
}
