// Stand-in for the app's HTTPS back ends (admin.example, admin.app.example, admin.app-backend.example,
// uploads.portal.example and the avatar hosts site.example / admin.site.example): one small HTTPS
// server on 127.0.0.1 that keeps real state. Runs and tests reach it through
// -Djdk.net.hosts.file=stubs/server/hosts and a trust store that keytool makes at build time
// (target/stub-server), so no URL in the app changes. Each back end's routes and state live in
// their own *Routes class beside this one.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static StubServer instance;
    private final HttpsServer http;

    private StubServer(HttpsServer http) {
        this.http = http;
    }

    /** Starts the server once (port from stub.server.port, default 443) and returns it. */
    public static synchronized StubServer start() throws Exception {
        if (instance != null) return instance;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/stub-server/keystore.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("stub.server.port", 443);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool());
        StubServer server = new StubServer(http);
        CallRoutes.register(server);
        DeclineRoutes.register(server);
        ReleaseRoutes.register(server);
        UploadRoutes.register(server);
        CctRoutes.register(server);
        http.start();
        instance = server;
        return server;
    }

    /** Serves every request whose path starts with prefix. */
    public void route(String prefix, HttpHandler handler) {
        http.createContext(prefix, handler);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void json(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
