/*
 * Checks that a licensed engine, told to turn the reporter on, checks the device in with the
 * report server process that ReporterJob starts. The test then checks that the posted XML holds
 * the checkin table, the SIM operator EngineHarness sets and the guid the engine stored, and that
 * reporter_enabled is now true.
 */
package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static org.junit.Assert.assertTrue;

import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.Test;

public class CheckInTest extends ReporterJob {

    public CheckInTest() throws Exception {
        super();
    }

    @Test
    public void optingInChecksTheDeviceIn() throws Exception {
        engine.licensed().start();

        engine.send("com.velnovel.android.mdmpaid.ENABLE_REPORTER");
        await(() -> MbmContentProvider.getIntSetting("registered") == 1);

        // received() reads back every post the server process has written so far as one string, so
        // each contains() check looks at all of them at once.
        String sent = server.received();
        assertTrue(sent, sent.contains("<table table=\"checkin\">"));
        assertTrue(sent, sent.contains("homeoperator=\"26201\""));
        // The guid is read from the settings rather than fixed in the test, so the check holds for
        // whatever value the engine created.
        assertTrue(sent, sent.contains("guid=\"" + MbmContentProvider.getSetting("guid") + "\""));
        assertTrue(MbmContentProvider.getContextBoolean("reporter_enabled"));
    }
}
