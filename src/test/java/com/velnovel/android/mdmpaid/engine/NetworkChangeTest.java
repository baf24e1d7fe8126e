/*
 * Starts a licensed engine with plan mode 1 and sends connectivity changes. After mobile(true) the
 * active plan mode must become 3. After mobile(false) with a new subscriber id, the mode must
 * return to 1, the new id must be stored and a "New SIM card" notification must show.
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

public class NetworkChangeTest extends EngineJob {

    @Test
    public void roamingSwitchesThePlanModeAndANewSimIsAnnounced() throws Exception {
        engine = new EngineHarness().licensed().start();
        assertEquals(1, MbmContentProvider.getContextInt("active_plan_mode"));

        EngineHarness.mobile(true);
        engine.send("android.net.conn.CONNECTIVITY_CHANGE");
        // Polling is needed because the engine handles the broadcast off the test thread.
        await(() -> MbmContentProvider.getContextInt("active_plan_mode") == 3);

        EngineHarness.mobile(false);
        // A subscriber id other than the one stored at start is what must lead to the SIM
        // notification and to the stored id being replaced.
        shadowOf((android.telephony.TelephonyManager) context().getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setSubscriberId("262019999999990");
        engine.send("android.net.conn.CONNECTIVITY_CHANGE");
        await(() -> EngineHarness.notificationTitles().contains("New SIM card: Usage so far was saved"));
        assertEquals(1, MbmContentProvider.getContextInt("active_plan_mode"));
        assertEquals("262019999999990", MbmContentProvider.getStringSetting("subscriber_id"));
    }
}
