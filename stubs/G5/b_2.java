// Stand-in for Flutter's ActivityPluginBinding.
package G5;

import android.app.Activity;

public interface b_2 {
    Activity getActivity();
}
