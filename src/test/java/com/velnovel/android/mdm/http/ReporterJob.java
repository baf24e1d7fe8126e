package com.velnovel.android.mdm.http;

import com.velnovel.android.mdmpaid.engine.EngineHarness;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One reporter job a class, against the report server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReporterJob {

    protected final ReportServerProcess server;
    protected final EngineHarness engine = new EngineHarness();

    protected ReporterJob(String... commands) throws Exception {
        server = new ReportServerProcess(commands);
        engine.provider.setSetting("server_url", server.url);
    }

    @After
    public void stop() {
        engine.stop();
        server.stop();
    }
}
