// Stand-in for Firebase encoders' DataEncoder made by JsonDataEncoderBuilder: `C` holds its configuration (P3.d_2).
package P3;

public final class c_2 {
    public final Object C;

    public c_2(d_2 config) {
        this.C = config;
    }
}
