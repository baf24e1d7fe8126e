/*
 * Checks that a REGISTER broadcast with an empty email makes the main screen show the Registration
 * failed dialog, and that no register element reaches the report server process. The engine starts
 * without licensed(), so the app runs unlicensed.
 */
package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.Test;

public class EmptyEmailTest extends ReporterJob {

    public EmptyEmailTest() throws Exception {
        super();
    }

    @Test
    public void anEmptyEmailGetsTheFailureBackWithoutAskingTheServer() throws Exception {
        engine.start();
        com.velnovel.android.mdmpaid.gui.view.MainActivity main = org.robolectric.Robolectric
                .buildActivity(com.velnovel.android.mdmpaid.gui.view.MainActivity.class).setup().get();

        android.content.Intent register = new android.content.Intent("com.velnovel.android.mdmpaid.REGISTER");
        register.putExtra("email", "");
        com.velnovel.android.mdmpaid.TestApp.context().sendBroadcast(register);
        // The result comes in asynchronously, so the test polls the message of the latest
        // AlertDialog until it reads Registration failed.
        await(() -> "Registration failed.".equals(String.valueOf(org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The server file holds every post made so far, so a missing register element shows that
        // none was sent for this request.
        assertFalse(server.received().contains("<register"));
        main.finish();
    }
}
