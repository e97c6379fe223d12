// Stand-in for datatransport CCT's HttpRequest: URL `C`, batched request `D_3`, API key `E_3` (or null).
package X3;

import java.net.URL;

public final class d_2 {
    public final URL C;
    public final Object D_3;
    public final String E_3;

    public d_2(URL url, Object request, String apiKey) {
        this.C = url;
        this.D_3 = request;
        this.E_3 = apiKey;
    }
}
