/*
 * Checks that a DISABLE_REPORTER broadcast turns the reporter flag off, removes the stored plan
 * report rows and leaves last_transmit and last_command as empty strings.
 */
package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.Test;

public class OptOutTest extends ReporterJob {

    public OptOutTest() throws Exception {
        super();
    }

    @Test
    public void optingOutResetsTheReporter() throws Exception {
        // The reporter starts out enabled, and one plan report row is inserted after start(), so
        // the opt-out has something to reset.
        engine.provider.setSetting("reporter_enabled", "1");
        engine.licensed().start();
        MbmContentProvider.insertPlanReport(1, "U/A", "2026-01-01 10:00:00.0", "2026-01-01 11:00:00.0", 0, 10, 20, 1, "", 0, "de", "Op");

        engine.send("com.velnovel.android.mdmpaid.DISABLE_REPORTER");
        await(() -> !MbmContentProvider.getContextBoolean("reporter_enabled"));

        android.database.Cursor rows = MbmContentProvider.getPlanReporterStats();
        // moveToFirst() returns false only when the cursor has no rows, so every plan report row
        // is gone.
        assertFalse(rows.moveToFirst());
        rows.close();
        // The test expects the cleared settings to read back as the empty string, not as null.
        assertEquals("", MbmContentProvider.getSetting("last_transmit"));
        assertEquals("", MbmContentProvider.getSetting("last_command"));
    }
}
