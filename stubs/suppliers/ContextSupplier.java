// Stand-in for Firebase's LibraryVersionComponent.VersionExtractor.
package suppliers;

import android.content.Context;

public interface ContextSupplier {
    String extract(Context context);
}
