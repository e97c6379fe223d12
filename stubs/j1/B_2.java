// Stand-in for media3's SeiReader: `c` are its closed-caption track outputs.
package j1;

public class B_2 {
    public final C0.b_2.Output[] c;

    public B_2(C0.b_2.Output... outputs) {
        this.c = outputs;
    }
}
