/*
 * Launches the report server as a separate JVM that runs a single Java source file on a free
 * loopback port. It passes the server the path of a new temp file where each request's XML is
 * written, and received() reads that file back. The constructor blocks until the child prints its
 * first line, so url can take posts once the constructor returns; stop() destroys the process.
 */
package com.velnovel.android.mdm.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The report server stand-in (stubs/server) run on a free loopback port for one test. */
public final class ReportServerProcess {

    private final Process process;
    private final File received;
    public final String url;

    public ReportServerProcess(String... commands) throws Exception {
        int port;
        // Binding port 0 asks the system for a free port, and the probe socket is closed at once
        // so the child can bind the same port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Each instance gets a new empty temp file, so one test's received XML stays apart from
        // another's.
        received = File.createTempFile("received", ".xml");
        // The java launcher of the running JVM gets the source path, which is relative to the
        // working directory, then the port, the file path and any extra commands as arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/server/ReportServer.java",
                String.valueOf(port), received.getPath()));
        command.addAll(Arrays.asList(commands));
        // stderr is merged into stdout, so a start-up error shows up as the first line read below.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // A null line means the child ended without printing. Both null and any other first line
        // stop the constructor, with that line in the message.
        if (line == null || !line.startsWith("Report server stand-in")) {
            throw new IllegalStateException("report server did not start: " + line);
        }
        url = "http://127.0.0.1:" + port + "/mdmserver/xmlpost";
    }

    /** Every request's XML the server got so far. */
    public String received() throws Exception {
        // ISO-8859-1 maps each byte to one char, so any bytes the server wrote read back without
        // decoding errors.
        return new String(Files.readAllBytes(received.toPath()), StandardCharsets.ISO_8859_1);
    }

    public void stop() {
        process.destroy();
    }
}
