/*
 * Checks that a REQUEST_BACKUP broadcast with version paid, sent while SettingsActivity is open,
 * writes exactly one file to mdm/backup on external storage. It also checks that a Backup done
 * dialog appears with a message ending in that file's name. The test builds its own licensed
 * EngineHarness and stores it in the inherited engine field.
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

public class BackupTest extends EngineJob {

    @Test
    public void aBackupRequestWritesTheDatabaseAndSettingsShowsTheResult() throws Exception {
        engine = new EngineHarness().licensed().start();
        com.velnovel.android.mdmpaid.gui.view.SettingsActivity settings = org.robolectric.Robolectric
                .buildActivity(com.velnovel.android.mdmpaid.gui.view.SettingsActivity.class).setup().get();

        Intent backup = new Intent("com.velnovel.android.mdmcommon.REQUEST_BACKUP");
        backup.putExtra("version", "paid");
        context().sendBroadcast(backup);
        // Waits until any dialog has appeared, then reads that latest dialog below.
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);

        android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Backup done", String.valueOf(shadowOf(shown).getTitle()));
        // listFiles() lists what the folder holds now, and one entry means a single backup file
        // was written.
        java.io.File[] files = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "mdm/backup").listFiles();
        assertEquals(1, files.length);
        // The message ends with the file's name, so the dialog names the file that was written.
        assertTrue(String.valueOf(shadowOf(shown).getMessage()).endsWith(files[0].getName()));
        // The provider is still initialized after the backup has run.
        assertTrue(engine.provider.isInitialized());
        settings.finish();
    }
}
