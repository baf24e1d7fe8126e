/*
 * Stand-in for the report server that DataReporter posts to (that server also commands the
 * devices reporting to it, so it is not rebuilt here). It listens on 127.0.0.1 at the given port,
 * reads each multipart POST's XML as text and answers as the client requires:
 *   check-in      -> status OK
 *   data report   -> status OK, the request's currentupdate echoed, servertime in GMT with
 *                    milliseconds, plus the commands given at start (name=arguments)
 *   registration  -> always refused: the licence is never granted here
 * Every request's XML is appended to the received file, one request per block ending in "\n----\n".
 *
 * Run: java stubs/server/ReportServer.java <port> <received-file> [report_interval=43200 ...]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final String received = args[1];
        final StringBuilder commandList = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String[] command = args[i].split("=", 2);
            commandList.append("<command command=\"").append(command[0]).append("\" arguments=\"").append(command[1])
                    .append("\" datetime=\"%1$s\"/>");
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String xml = xmlPart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            synchronized (ReportServer.class) {
                try (OutputStream log = new FileOutputStream(received, true)) {
                    log.write((xml + "\n----\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            byte[] answer = answer(xml, commandList.toString()).getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Report server stand-in on 127.0.0.1:" + port);
    }

    /** The body of the first part of a multipart body, up to the CRLF before the next delimiter. */
    static String xmlPart(String body, String contentType) {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return body.trim();
        }
        String delimiter = "--" + boundary.group(1);
        int start = body.indexOf(delimiter);
        int headersEnd = body.indexOf("\r\n\r\n", start);
        int end = body.indexOf("\r\n" + delimiter, headersEnd);
        return start < 0 || headersEnd < 0 || end < 0 ? body.trim() : body.substring(headersEnd + 4, end);
    }

    static String answer(String xml, String commands) {
        if (xml.contains("<register")) {
            return "<mdmserver><response status=\"Refused\"/></mdmserver>";
        }
        Matcher update = Pattern.compile("<id\\b[^>]*\\bcurrentupdate=\"([^\"]*)\"").matcher(xml);
        if (update.find()) {
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            String now = gmt.format(new Date());
            return "<mdmserver><response status=\"OK\" currentupdate=\"" + update.group(1) + "\" servertime=\"" + now + "\"/>"
                    + String.format(commands, now) + "</mdmserver>";
        }
        return "<mdmserver><response status=\"OK\"/></mdmserver>";
    }
}
