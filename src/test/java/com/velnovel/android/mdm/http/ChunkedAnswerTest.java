/*
 * Runs an in-process JDK HttpServer on a free loopback port and points the engine at it before the
 * engine starts. The server answers every post with an OK response that carries non-ASCII UTF-8
 * text and is sent in chunks. The test checks that opting in to the reporter still ends with the
 * registered setting at 1.
 */
package com.velnovel.android.mdm.http;

import static com.velnovel.android.mdmpaid.engine.EngineHarness.await;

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

@RunWith(RobolectricTestRunner.class)
public class ChunkedAnswerTest {

    private final EngineHarness engine = new EngineHarness();
    private HttpServer server;

    @After
    public void stop() {
        engine.stop();
        server.stop(0);
    }

    @Test
    public void aCheckInAnsweredInChunksWithNonAsciiTextRegisters() throws Exception {
        // Port 0 lets the system pick a free port, and the real one is read back from getAddress()
        // when the URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read to its end before the answer is written.
            exchange.getRequestBody().readAllBytes();
            // In UTF-8 the ü and the ß take two bytes each, so the client has to decode multi-byte
            // text.
            byte[] answer = "<mdmserver><response status=\"OK\" message=\"Grüße\"/></mdmserver>".getBytes(StandardCharsets.UTF_8);
            // a length of 0 sends the body in chunks, with no Content-Length
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The URL is set after server.start(), so the port is known, and before the engine starts,
        // so its first post comes here.
        engine.provider.setSetting("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/mdmserver/xmlpost");
        engine.licensed().start();

        engine.send("com.velnovel.android.mdmpaid.ENABLE_REPORTER");
        await(() -> MbmContentProvider.getIntSetting("registered") == 1);
    }
}
