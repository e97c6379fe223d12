// Stand-in for the three-argument callback (Kotlin Function3) that takes PackageInstaller results.
package bridge;

import android.content.Intent;

public interface BridgeCallback {
    /** Gets a status, its message and, for a pending user action, the confirmation intent; returns whether it was handled. */
    Object invoke(int status, String message, Intent intent);
}
