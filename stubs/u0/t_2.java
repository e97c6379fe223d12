// Stand-in for media3's LoadEventInfo.
package u0;

public class t_2 {
}
