package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes and state of uploads.portal.example (see StubServer): POST /api/recordings/<id>/upload takes a
 * multipart body, keeps the file's bytes and headers by id and answers {"success":true,"id":<id>}.
 * Tests can queue, per id, other statuses or a reply with another id.
 */
public final class UploadRoutes {
    private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> headers = new ConcurrentHashMap<>();
    private static final Map<String, ArrayDeque<Object>> answers = new ConcurrentHashMap<>();

    static void register(StubServer server) {
        server.route("/api/recordings/", UploadRoutes::handle);
    }

    /** The file bytes last received for the id, or null. */
    public static byte[] uploaded(String id) {
        return uploads.get(id);
    }

    /** A request header (lower-case name) last received with the id's upload, or null. */
    public static String header(String id, String name) {
        Map<String, String> received = headers.get(id);
        return received == null ? null : received.get(name);
    }

    /** Next answers for id, in order: an Integer status (answered with no body) or a String id for a 200 reply. */
    public static synchronized void answer(String id, Object... next) {
        answers.computeIfAbsent(id, key -> new ArrayDeque<>()).addAll(Arrays.asList(next));
    }

    public static synchronized void reset() {
        uploads.clear();
        headers.clear();
        answers.clear();
    }

    private static synchronized Object nextAnswer(String id) {
        ArrayDeque<Object> queued = answers.get(id);
        return queued == null ? null : queued.poll();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] body = StubServer.body(exchange);
        // /api/recordings/<id>/upload splits into "", api, recordings, <id>, upload.
        if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 5 || !"upload".equals(parts[4])) {
            StubServer.json(exchange, 404, "{\"success\":false}");
            return;
        }
        String id = parts[3];
        Object answer = nextAnswer(id);
        if (answer instanceof Integer) {
            StubServer.reply(exchange, (Integer) answer, "application/json", new byte[0]);
            return;
        }
        byte[] file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (file == null) {
            StubServer.json(exchange, 400, "{\"success\":false}");
            return;
        }
        Map<String, String> received = new ConcurrentHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> received.put(name.toLowerCase(), values.get(0)));
        headers.put(id, received);
        uploads.put(id, file);
        String replyId = answer instanceof String ? (String) answer : id;
        StubServer.json(exchange, 200, "{\"success\":true,\"id\":\"" + replyId + "\"}");
    }

    /** The content of the first part of a multipart/form-data body, or null when it is malformed. */
    private static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("--" + boundary + "\r\n");
        int content = text.indexOf("\r\n\r\n", start);
        int end = text.lastIndexOf("\r\n--" + boundary + "--");
        if (start != 0 || content < 0 || end < content + 4) return null;
        return Arrays.copyOfRange(body, content + 4, end);
    }
}
