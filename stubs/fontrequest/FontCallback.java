// Stand-in for a font request callback.
package fontrequest;

import android.graphics.Typeface;

public interface FontCallback {
    void onFontLoaded(Typeface typeface);
}
