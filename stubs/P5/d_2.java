// Stand-in for FlutterFire's DatabaseReferencePlatform answer: the reference's key (a).
package P5;

public final class d_2 {
    public final String a;

    public d_2(String key) {
        a = key;
    }
}
