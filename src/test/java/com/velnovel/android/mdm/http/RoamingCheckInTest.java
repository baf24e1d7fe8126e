/*
 * Checks that enabling the reporter and asking for a check-in while the phone roams posts nothing
 * and leaves registered at 0. A connectivity change after the phone is home again then brings the
 * check-in.
 */
package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;

import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.Test;

public class RoamingCheckInTest extends ReporterJob {

    public RoamingCheckInTest() throws Exception {
        super();
    }

    @Test
    public void noCheckInWhileRoamingOnlyOnceBackHome() throws Exception {
        EngineHarness.mobile(true);
        engine.licensed().start();

        engine.send("com.velnovel.android.mdmpaid.ENABLE_REPORTER");
        engine.send("com.velnovel.android.mdmpaid.REPORTER_CHECK_IN");
        // send() waits until the loop is idle, so an empty file here means no post was made.
        assertEquals("", server.received());
        assertEquals(0, MbmContentProvider.getIntSetting("registered"));

        // mobile(false) changes only the shadowed network state; the engine is told of it by the
        // broadcast below.
        EngineHarness.mobile(false);
        engine.send("android.net.conn.CONNECTIVITY_CHANGE");
        await(() -> MbmContentProvider.getIntSetting("registered") == 1);
        assertTrue(server.received().contains("<table table=\"checkin\">"));
    }
}
