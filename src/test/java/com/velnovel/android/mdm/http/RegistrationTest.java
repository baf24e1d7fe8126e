/*
 * Checks that when the unlicensed app's main screen is open and a REGISTER broadcast carries an
 * email, the request reaches the report server process, which runs with no extra commands. The
 * user then sees the Registration failed dialog and the provider stays unlicensed.
 */
package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.Test;

public class RegistrationTest extends ReporterJob {

    public RegistrationTest() throws Exception {
        super();
    }

    @Test
    public void theServerRefusesRegistrationAndTheAppStaysUnlicensed() throws Exception {
        engine.start();
        com.velnovel.android.mdmpaid.gui.view.MainActivity main = org.robolectric.Robolectric
                .buildActivity(com.velnovel.android.mdmpaid.gui.view.MainActivity.class).setup().get();

        android.content.Intent register = new android.content.Intent("com.velnovel.android.mdmpaid.REGISTER");
        register.putExtra("email", "user@example.org");
        com.velnovel.android.mdmpaid.TestApp.context().sendBroadcast(register);
        // the unlicensed app is asked to register when its screen opens
        assertEquals("Register", String.valueOf(org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The title was read first, while the Register dialog was still the latest one; the test
        // now waits until the latest dialog's message is the failure.
        await(() -> "Registration failed.".equals(String.valueOf(org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // The post carries the email given in the intent, so the failure came after a real round
        // trip to the server.
        assertTrue(server.received().contains("<register email=\"user@example.org\""));
        // isLicensed() stays false, so the refusal stored no licence.
        assertFalse(engine.provider.isLicensed());
        main.finish();
    }
}
