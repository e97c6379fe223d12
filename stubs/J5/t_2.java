// Stand-in for Flutter's PluginRegistry.ActivityResultListener.
package J5;

import android.content.Intent;

public interface t_2 {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
