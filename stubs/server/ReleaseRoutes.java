package server;

import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Routes and state of the release back end (admin.app.example): the published release notice
 * (/current, /required/current) and its APK (/download). Tests publish a release with publish().
 */
public final class ReleaseRoutes {
    private static byte[] apk;
    private static long versionCode;
    private static String versionName = "";
    private static String mode = "apk";
    private static boolean required;
    private static String noticeOverride;

    private ReleaseRoutes() {}

    static void register(StubServer server) {
        server.route("/api/admin-notices/app-release", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (ReleaseRoutes.class) {
                if (path.endsWith("/download")) {
                    if (apk == null) StubServer.json(exchange, 404, "{}");
                    else StubServer.reply(exchange, 200, "application/vnd.android.package-archive", apk);
                } else if (path.endsWith("/current")) {
                    StubServer.json(exchange, 200, noticeOverride != null ? noticeOverride : notice(path.endsWith("/required/current")));
                } else {
                    StubServer.json(exchange, 404, "{}");
                }
            }
        });
    }

    private static String notice(boolean requiredOnly) {
        boolean available = apk != null && (!requiredOnly || required);
        if (!available) return "{\"available\":false,\"mode\":\"" + mode + "\"}";
        try {
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
            return "{\"available\":true,\"mode\":\"" + mode + "\",\"version_code\":" + versionCode
                    + ",\"version_name\":\"" + versionName + "\",\"bytes\":" + apk.length + ",\"sha256\":\"" + sha256 + "\"}";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Publishes a release: its APK bytes, version, mode ("apk" or "store") and whether it is required. */
    public static synchronized void publish(byte[] apkBytes, long code, String name, String releaseMode, boolean isRequired) {
        apk = apkBytes;
        versionCode = code;
        versionName = name;
        mode = releaseMode;
        required = isRequired;
        noticeOverride = null;
    }

    /** Serves this body as the release notice instead of the published release (null goes back). */
    public static synchronized void overrideNotice(String body) {
        noticeOverride = body;
    }

    public static synchronized void unpublish() {
        apk = null;
        noticeOverride = null;
    }
}
