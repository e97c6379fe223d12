// Stand-in for the app back end's decline endpoint (admin.app-backend.example): the VoIP tickets it
// accepts, the rooms' state as this back end sees it, and the declines it received per room.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class DeclineRoutes {
    private static final Map<String, String> roomByTicket = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> declines = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private static final Set<String> answeredRooms = ConcurrentHashMap.newKeySet();
    private static final Set<String> goneRooms = ConcurrentHashMap.newKeySet();
    private static final Map<String, AtomicInteger> outages = new ConcurrentHashMap<>();

    private static final Pattern DECLINE = Pattern.compile("\\{\\s*\"action\"\\s*:\\s*\"decline\"\\s*}");

    private DeclineRoutes() {}

    static void register(StubServer server) {
        server.route("/api/users/voip-call/action", DeclineRoutes::action);
    }

    /** The ticket is valid for the room's call. */
    public static void bind(String ticket, String roomId) {
        roomByTicket.put(ticket, roomId);
    }

    /** The call was answered on another device: a decline now conflicts (409). */
    public static void answered(String roomId) {
        answeredRooms.add(roomId);
    }

    /** The call is over and gone (410). */
    public static void gone(String roomId) {
        goneRooms.add(roomId);
    }

    /** The next count requests for the room fail with 503. */
    public static void outage(String roomId, int count) {
        outages.put(roomId, new AtomicInteger(count));
    }

    /** Declines recorded for the room. */
    public static int declines(String roomId) {
        AtomicInteger count = declines.get(roomId);
        return count == null ? 0 : count.get();
    }

    /** Requests received for the room, whatever their answer. */
    public static int requests(String roomId) {
        AtomicInteger count = requests.get(roomId);
        return count == null ? 0 : count.get();
    }

    private static void action(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.json(exchange, 405, "{\"error\":\"Method not allowed\"}");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String roomId = auth != null && auth.startsWith("Bearer ") ? roomByTicket.get(auth.substring(7)) : null;
        if (roomId == null) {
            StubServer.json(exchange, 401, "{\"error\":\"Invalid ticket\"}");
            return;
        }
        requests.computeIfAbsent(roomId, k -> new AtomicInteger()).incrementAndGet();
        boolean decline = DECLINE.matcher(new String(StubServer.body(exchange), StandardCharsets.UTF_8).trim()).matches();
        AtomicInteger outage = outages.get(roomId);
        if (outage != null && outage.getAndDecrement() > 0) {
            StubServer.json(exchange, 503, "{\"error\":\"Service unavailable\"}");
        } else if (!decline) {
            StubServer.json(exchange, 400, "{\"error\":\"Unknown action\"}");
        } else if (goneRooms.contains(roomId)) {
            StubServer.json(exchange, 410, "{\"error\":\"Call expired\"}");
        } else if (answeredRooms.contains(roomId) || declines(roomId) > 0) {
            StubServer.json(exchange, 409, "{\"error\":\"Call already answered or declined\"}");
        } else {
            declines.computeIfAbsent(roomId, k -> new AtomicInteger()).incrementAndGet();
            StubServer.json(exchange, 200, "{\"room_id\":\"" + roomId + "\",\"status\":\"declined\"}");
        }
    }
}
