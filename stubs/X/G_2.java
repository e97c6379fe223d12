// Stand-in for media3's Format.
package X;

public class G_2 {
}
