// Stand-in for media3's RtspAuthenticationInfo: a parsed challenge and the Authorization value it asks for.
package streaming;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import shared.UserInfo;

public final class AuthInfo {
    /** 1 = Basic, 2 = Digest. */
    public final int scheme;
    public final String realm;
    public final String nonce;
    public final String opaque;

    public AuthInfo(int scheme, String realm, String nonce, String opaque) {
        this.scheme = scheme;
        this.realm = realm;
        this.nonce = nonce;
        this.opaque = opaque;
    }

    public String authorization(UserInfo user, int method, Uri uri) {
        if (scheme == 1) {
            byte[] credentials = (user.username + ":" + user.password).getBytes(StandardCharsets.UTF_8);
            return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
        }
        String ha1 = md5(user.username + ":" + realm + ":" + user.password);
        uri = MessageParser.withoutUserInfo(uri);
        String ha2 = md5(MessageParser.methodName(method) + ":" + uri);
        String value = "Digest username=\"" + user.username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        return opaque.isEmpty() ? value : value + ", opaque=\"" + opaque + "\"";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
