// Stand-in for Flutter's engine-side ActivityPluginBinding: holds the activity and its result listeners.
package l;

import G5.b_2;
import J5.t_2;
import android.app.Activity;
import android.content.Intent;
import java.util.concurrent.CopyOnWriteArrayList;

public final class X0_2 implements b_2 {
    private final Activity activity;
    private final CopyOnWriteArrayList<t_2> listeners = new CopyOnWriteArrayList<>();

    public X0_2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /** addActivityResultListener */
    public void a(t_2 listener) {
        listeners.add(listener);
    }

    /** removeActivityResultListener */
    public void e(t_2 listener) {
        listeners.remove(listener);
    }

    /** The activity's result, offered to each listener until one takes it. */
    public boolean onActivityResult(int request, int code, Intent data) {
        for (t_2 listener : listeners) {
            if (listener.onActivityResult(request, code, data)) return true;
        }
        return false;
    }
}
