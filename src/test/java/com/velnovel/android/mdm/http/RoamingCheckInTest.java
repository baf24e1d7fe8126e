package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;

import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoamingCheckInTest {

    private final ReportServerProcess server;
    private final EngineHarness engine = new EngineHarness();

    public RoamingCheckInTest() throws Exception {
        server = new ReportServerProcess();
    }

    @After
    public void stop() {
        engine.stop();
        server.stop();
    }

    @Test
    public void noCheckInWhileRoamingOnlyOnceBackHome() throws Exception {
        engine.provider.setSetting("server_url", server.url);
        EngineHarness.mobile(true);
        engine.licensed().start();

        engine.send("com.velnovel.android.mdmpaid.ENABLE_REPORTER");
        engine.send("com.velnovel.android.mdmpaid.REPORTER_CHECK_IN");
        assertEquals("", server.received());
        assertEquals(0, MbmContentProvider.getIntSetting("registered"));

        EngineHarness.mobile(false);
        engine.send("android.net.conn.CONNECTIVITY_CHANGE");
        await(() -> MbmContentProvider.getIntSetting("registered") == 1);
        assertTrue(server.received().contains("<table table=\"checkin\">"));
    }
}
