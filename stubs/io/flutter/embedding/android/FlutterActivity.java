// Stand-in for Flutter's FlutterActivity: creates the engine stand-in, registers the app's plugin and lets the
// subclass configure it; hands activity results to the plugin binding's listeners.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.valsaza.webrtc.FlutterWebRTCPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private final FlutterEngineActivityPluginBinding activityBinding = new FlutterEngineActivityPluginBinding(this);
    private FlutterWebRTCPlugin webrtc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(getApplicationContext());
        configureFlutterEngine(flutterEngine);
    }

    /** What Flutter's generated plugin registrant does: the app's plugin joins the engine and this activity. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        webrtc = new FlutterWebRTCPlugin();
        webrtc.onAttachedToEngine(flutterEngine);
        webrtc.onAttachedToActivity(activityBinding);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (webrtc != null) webrtc.onDetachedFromActivity();
        super.onDestroy();
    }

    /** The engine-side binding: holds the activity and its result listeners. */
    private static final class FlutterEngineActivityPluginBinding implements ActivityPluginBinding {
        private final Activity activity;
        private final CopyOnWriteArrayList<PluginRegistry.ActivityResultListener> listeners = new CopyOnWriteArrayList<>();

        FlutterEngineActivityPluginBinding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            listeners.remove(listener);
        }

        /** The activity's result, offered to each listener until one takes it. */
        boolean onActivityResult(int request, int code, Intent data) {
            for (PluginRegistry.ActivityResultListener listener : listeners) {
                if (listener.onActivityResult(request, code, data)) return true;
            }
            return false;
        }
    }
}
