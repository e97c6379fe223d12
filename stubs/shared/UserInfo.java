// Stand-in for media3's RtspAuthUserInfo: the credentials in an rtsp:// URI.
package shared;

public final class UserInfo {
    public final String username;
    public final String password;

    public UserInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
