/*
 * Checks that an HttpPostTask posting a CHECK_IN to a socket that takes connections but never
 * replies still ends with a REPORT_RESULT broadcast.
 */
package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.TestApp.context;
import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velnovel.android.mdmpaid.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class StalledServerTest {

    @Test
    public void aServerThatTakesTheRequestButNeverAnswersEndsInAResult() throws Exception {
        // The provider is created as at process start, since no EngineHarness runs in this test.
        TestApp.startProvider();
        // With backlog 1 on loopback, the system completes the connection while nothing ever calls
        // accept() or writes, so the client never gets an answer. The socket closes only after the
        // wait.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DataReporter.getInstance(context());
            new HttpPostTask(context(), "http://127.0.0.1:" + silent.getLocalPort() + "/mdmserver/xmlpost", 1000)
                    .start(TransactionResult.TransactionType.CHECK_IN, null, "<mdm/>");

            // Scans every broadcast the shadow application recorded; any REPORT_RESULT ends the
            // wait, whatever its extras.
            await(() -> {
                for (Intent sent : shadowOf((Application) context()).getBroadcastIntents()) {
                    if ("com.velnovel.android.mdmpaid.REPORT_RESULT".equals(sent.getAction())) {
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
