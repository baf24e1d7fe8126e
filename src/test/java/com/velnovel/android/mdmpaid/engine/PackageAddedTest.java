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

public class PackageAddedTest extends EngineJob {

    @Test
    public void anInstalledAppJoinsTheAppList() throws Exception {
        engine = new EngineHarness().licensed().start();
        EngineHarness.install("com.example.maps", 10101);

        // Robolectric registers manifest filters by their actions only, so the broadcast comes without
        // the package: data that Android adds; the engine reloads every app either way
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        await(() -> first("app_list", new String[] { "uid" }, "package_name='com.example.maps'") != null);
    }
}
