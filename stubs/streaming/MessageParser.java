// Stand-in for media3's RtspMessageUtil: RTSP line patterns, method names, Session, Public and WWW-Authenticate values.
package streaming;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parsing.ParseFailureException;
import sessions.SessionInfo;
import shared.UserInfo;

public final class MessageParser {
    public static final Pattern STATUS_LINE = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)");
    public static final Pattern REQUEST_LINE = Pattern.compile("([A-Z_]+) (.+) RTSP/1\\.0");
    public static final String SEPARATOR = "\r\n";
    private static final Pattern SESSION = Pattern.compile("([\\w$\\-.+]+)(?:;\\s?timeout=(\\d+))?");
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    /** Method codes are the indexes; 0 is unset. */
    private static final String[] METHODS = {"", "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
            "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

    private MessageParser() {
    }

    public static String methodName(int method) {
        return METHODS[method];
    }

    /** IllegalArgumentException for a name that is not an RTSP method. */
    public static int parseMethod(String name) {
        for (int method = 1; method < METHODS.length; method++) {
            if (METHODS[method].equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The methods of a Public header; none for a missing or empty one. */
    public static List<Integer> parseMethods(String publicHeader) {
        List<Integer> methods = new ArrayList<>();
        if (publicHeader != null && !publicHeader.isEmpty()) {
            for (String name : publicHeader.split(",\\s?")) {
                methods.add(parseMethod(name.trim()));
            }
        }
        return methods;
    }

    public static UserInfo parseUserInfo(Uri uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo == null || !userInfo.contains(":")) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        return new UserInfo(userInfo.substring(0, colon), userInfo.substring(colon + 1));
    }

    /** The URI as sent in a request line: without user info. */
    public static Uri withoutUserInfo(Uri uri) {
        String authority = uri.getEncodedAuthority();
        return authority == null || !authority.contains("@") ? uri
                : uri.buildUpon().encodedAuthority(authority.substring(authority.lastIndexOf('@') + 1)).build();
    }

    /** "id;timeout=30" gives id and 30000 ms; without a timeout, 60000 ms. */
    public static SessionInfo parseSession(String value) throws ParseFailureException {
        Matcher matcher = SESSION.matcher(value);
        if (!matcher.matches()) {
            throw ParseFailureException.create("Invalid Session header " + value, null);
        }
        String timeout = matcher.group(2);
        return new SessionInfo(matcher.group(1), timeout == null ? 60000L : Long.parseLong(timeout) * 1000L);
    }

    /** Basic (scheme 1) or Digest (scheme 2, realm and nonce required). */
    public static AuthInfo parseAuthChallenge(String value) throws ParseFailureException {
        int space = value.indexOf(' ');
        String scheme = space < 0 ? value : value.substring(0, space);
        String realm = null;
        String nonce = null;
        String opaque = null;
        Matcher matcher = PARAMETER.matcher(value);
        while (matcher.find()) {
            switch (matcher.group(1)) {
                case "realm":
                    realm = matcher.group(2);
                    break;
                case "nonce":
                    nonce = matcher.group(2);
                    break;
                case "opaque":
                    opaque = matcher.group(2);
                    break;
                default:
                    break;
            }
        }
        // A Basic challenge without a realm is accepted here, with realm left null; media3's
        // parser throws unless a quoted realm follows Basic.
        if (scheme.equalsIgnoreCase("Basic")) {
            return new AuthInfo(1, realm, "", "");
        }
        if (scheme.equalsIgnoreCase("Digest") && realm != null && nonce != null) {
            return new AuthInfo(2, realm, nonce, opaque == null ? "" : opaque);
        }
        throw ParseFailureException.create("Invalid WWW-Authenticate header " + value, null);
    }
}
