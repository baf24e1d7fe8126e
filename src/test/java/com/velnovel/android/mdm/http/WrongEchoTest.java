/*
 * Checks what happens when the server answers a report with status OK but with a currentupdate and
 * servertime for another update. The engine keeps its plan report rows, leaves last_command as it
 * was and sends no second report on the next wake-up. An in-process HttpServer counts the posts
 * that contain a report's id element and gives every request the same fixed answer.
 */
package com.velnovel.android.mdm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MbmContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WrongEchoTest {

    private final EngineHarness engine = new EngineHarness();
    private HttpServer server;

    @After
    public void stop() {
        engine.stop();
        server.stop(0);
    }

    @Test
    public void aReportAnswerForAnotherUpdateKeepsTheRowsAndBacksOff() throws Exception {
        // The handler runs on the server's threads while the test reads the count, so the count is
        // an AtomicInteger.
        final AtomicInteger reports = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 turns each byte into one char, so the contains check never fails on
            // decoding.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (body.contains("<id ")) {
                reports.incrementAndGet();
            }
            byte[] answer = "<mdmserver><response status=\"OK\" currentupdate=\"2000-01-01 00:00:00.0\" servertime=\"2000-01-01 00:00:00.0\"/></mdmserver>"
                    .getBytes(StandardCharsets.US_ASCII);
            // Here the length is known, so the answer is sent with a Content-Length instead of in
            // chunks.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        ReportTest.reportDue(engine);
        // Set after reportDue and before start(), so the first report goes to this server.
        engine.provider.setSetting("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/mdmserver/xmlpost");
        // Read before the engine starts, to show after the answer that it was left unchanged.
        String lastCommand = MbmContentProvider.getSetting("last_command");
        engine.licensed().start();

        // Wake-ups are sent until exactly one report has arrived.
        engine.awaitWithAlarms(() -> reports.get() == 1);
        engine.awaitIdle();
        // One more wake-up once the loop is idle gives the engine a chance to report again; the
        // count staying at 1 shows it did not.
        engine.send("com.velnovel.android.mdmpaid.WAKE_SERVICE");

        assertEquals(lastCommand, MbmContentProvider.getSetting("last_command"));
        android.database.Cursor rows = MbmContentProvider.getPlanReporterStats();
        // The rows remain, so the answer was not taken as confirming them.
        assertTrue(rows.getCount() > 0);
        rows.close();
        assertEquals(1, reports.get());
    }
}
