/*
 * Starts a licensed engine and checks that the provider is initialized, plan mode is 1, the
 * harness's subscriber id is stored, the foreground app is in app_list and a foreground
 * notification appears.
 */
package com.velnovel.android.mdmpaid.engine;

import static com.velnovel.android.mdmpaid.TestApp.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class ServiceStartTest extends EngineJob {

    @Test
    public void startServiceSetsTheEngineUp() throws Exception {
        engine = new EngineHarness().licensed().start();

        assertTrue(engine.provider.isInitialized());
        assertEquals(1, MbmContentProvider.getContextInt("active_plan_mode"));
        assertEquals("262011234567890", MbmContentProvider.getStringSetting("subscriber_id"));
        assertNotNull(first("app_list", new String[] { "uid" }, "package_name='" + EngineHarness.APP + "'"));
        // Only the notification is awaited; the checks above are expected to hold as soon as start
        // returns.
        EngineHarness.await(() -> shadowOf(engine.service.get()).getLastForegroundNotification() != null);
    }
}
