// Routes and state of the CCT (Firebase logging) back end that TaskDispatcher `j` posts to: it answers
// with the status a test sets and records what it received.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CctRoutes {
    public static final String PATH = "/v1/firelog/legacy/batchlog";

    /** One request as received: method, headers of interest and the (un-gzipped) body. */
    public static final class Received {
        public final String method;
        public final String contentType;
        public final String contentEncoding;
        public final String apiKey;
        public final String body;

        Received(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            this.apiKey = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
            this.body = body;
        }
    }

    private static final List<Received> received = new CopyOnWriteArrayList<>();
    private static volatile int status = 200;
    private static volatile String location;
    private static volatile long nextRequestWaitMillis;

    /** Sets the next answers: status, the Location of a redirect, and the wait a 200 carries. */
    public static void answer(int code, String redirectTo, long waitMillis) {
        status = code;
        location = redirectTo;
        nextRequestWaitMillis = waitMillis;
        received.clear();
    }

    public static List<Received> received() {
        return received;
    }

    static void register(StubServer server) {
        server.route(PATH, exchange -> {
            byte[] raw = StubServer.body(exchange);
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            }
            received.add(new Received(exchange, new String(raw, StandardCharsets.UTF_8)));
            int code = status;
            if (code == 200) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                StubServer.reply(exchange, 200, "application/json", gzip("{\"nextRequestWaitMillis\":\"" + nextRequestWaitMillis + "\"}"));
            } else {
                if (location != null) exchange.getResponseHeaders().set("Location", location);
                StubServer.reply(exchange, code, "application/json", new byte[0]);
            }
        });
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
