/*
 * STAND-IN for the workshop's web portal server, which cannot be had here. It serves on
 * loopback only what the app calls:
 *   any TCP connection (the app's connection check opens one on port 80),
 *   GET  /portal/                                  a line of text (read by logout),
 *   POST /portal/mobile/upload.php                 stores the multipart file and its fields
 *                                                  in UPLOAD_DIR/<patente>/ (400 without a file),
 *   GET  /taller/mobile/apps/RevisionVehiculo.apk  serves APK_DIR/RevisionVehiculo.apk (404 when absent).
 * Run: java stubs/PortalServer.java [port=80] [APK_DIR=.] [UPLOAD_DIR=uploads]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class PortalServer {

    public static HttpServer start(int port, File apkDir, File uploadDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/portal/", ex -> answer(ex, 200, "portal\n".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/portal/mobile/upload.php", ex -> upload(ex, uploadDir));
        server.createContext("/taller/mobile/apps/RevisionVehiculo.apk", ex -> {
            File apk = new File(apkDir, "RevisionVehiculo.apk");
            if (apk.isFile()) {
                answer(ex, 200, Files.readAllBytes(apk.toPath()));
            } else {
                answer(ex, 404, "no apk\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange ex, File uploadDir) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            answer(ex, 400, "multipart expected\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] fileData = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2; // after the CRLF
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2); // less the CRLF
            String name = param(headers, "name");
            String file = param(headers, "filename");
            if (file != null) {
                fileName = new File(file).getName();
                fileData = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (fileName == null || fileName.isEmpty()) {
            answer(ex, 400, "no file\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = new File(uploadDir, new File(fields.getOrDefault("patente", "sin_patente")).getName());
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), fileData);
        StringBuilder text = new StringBuilder();
        fields.forEach((k, v) -> text.append(k).append('=').append(v).append('\n'));
        Files.write(new File(dir, fileName + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("stored " + new File(dir, fileName) + " " + fields);
        answer(ex, 200, "ok\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String param(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File apkDir = new File(args.length > 1 ? args[1] : ".");
        File uploadDir = new File(args.length > 2 ? args[2] : "uploads");
        start(port, apkDir, uploadDir);
        System.out.println("portal stand-in on 127.0.0.1:" + port + ", apk from " + apkDir.getAbsolutePath()
                + ", uploads to " + uploadDir.getAbsolutePath());
    }
}
