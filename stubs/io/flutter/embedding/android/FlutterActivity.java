// Stand-in for Flutter's FlutterActivity: creates the engine stand-in, registers the app's plugin and lets the
// subclass configure it; hands activity results to the plugin binding's listeners.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.valsaza.webrtc.FlutterWebRTCPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import l.X0_2;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private final X0_2 activityBinding = new X0_2(this);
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
}
