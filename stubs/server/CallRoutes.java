// Stand-in for the call back end (admin.example) and the avatar hosts: rooms with their call
// status, the signed VoIP tickets bound to them, registered devices, and avatar images.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CallRoutes {
    private static final Map<String, String> statusByRoom = new ConcurrentHashMap<>();
    private static final Map<String, String> roomByTicket = new ConcurrentHashMap<>();
    private static final Set<String> expiredRooms = ConcurrentHashMap.newKeySet();
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();
    private static final Map<String, AtomicInteger> checks = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    private CallRoutes() {}

    static void register(StubServer server) {
        server.route("/api/users/call-session/status", CallRoutes::sessionStatus);
        server.route("/api/users/voip-call/status", CallRoutes::ticketStatus);
        server.route("/avatars/", CallRoutes::avatar);
        server.route("/wp-content/", CallRoutes::avatar);
    }

    /** Opens a ringing room; a non-null ticket is bound to it. */
    public static void ring(String roomId, String ticket) {
        statusByRoom.put(roomId, "ringing");
        expiredRooms.remove(roomId);
        if (ticket != null) roomByTicket.put(ticket, roomId);
    }

    public static void setStatus(String roomId, String status) {
        statusByRoom.put(roomId, status);
    }

    /** The room's call is over and gone: its status answers 410. */
    public static void expire(String roomId) {
        expiredRooms.add(roomId);
    }

    /** The room is no longer known: its status answers 404 "Call status unavailable". */
    public static void forget(String roomId) {
        statusByRoom.remove(roomId);
        expiredRooms.remove(roomId);
    }

    public static void registerDevice(String deviceId) {
        devices.add(deviceId);
    }

    /** Status requests received for the room so far. */
    public static int statusChecks(String roomId) {
        AtomicInteger count = checks.get(roomId);
        return count == null ? 0 : count.get();
    }

    public static void putAvatar(String path, byte[] image) {
        avatars.put(path, image);
    }

    private static void sessionStatus(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if ((auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) && (cookie == null || cookie.isBlank())) {
            StubServer.json(exchange, 401, "{\"error\":\"Not signed in\"}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String roomId = query.getOrDefault("room_id", "");
        count(roomId);
        if (!devices.contains(query.getOrDefault("device_id", ""))) {
            StubServer.json(exchange, 404, "{\"error\":\"Device not registered\"}");
            return;
        }
        answer(exchange, roomId);
    }

    private static void ticketStatus(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String roomId = auth != null && auth.startsWith("Bearer ") ? roomByTicket.get(auth.substring(7)) : null;
        if (roomId == null) {
            StubServer.json(exchange, 401, "{\"error\":\"Invalid ticket\"}");
            return;
        }
        count(roomId);
        answer(exchange, roomId);
    }

    private static void answer(HttpExchange exchange, String roomId) throws IOException {
        String status = statusByRoom.get(roomId);
        if (expiredRooms.contains(roomId)) {
            StubServer.json(exchange, 410, "{\"error\":\"Call expired\"}");
        } else if (status == null) {
            StubServer.json(exchange, 404, "{\"error\":\"Call status unavailable\"}");
        } else {
            StubServer.json(exchange, 200, "{\"room_id\":\"" + roomId + "\",\"status\":\"" + status + "\"}");
        }
    }

    private static void avatar(HttpExchange exchange) throws IOException {
        byte[] image = avatars.get(exchange.getRequestURI().getPath());
        if (image == null) StubServer.json(exchange, 404, "{\"error\":\"Not found\"}");
        else StubServer.reply(exchange, 200, "image/png", image);
    }

    private static void count(String roomId) {
        checks.computeIfAbsent(roomId, k -> new AtomicInteger()).incrementAndGet();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
