package com.valsaza.webrtc;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

/**
 * The plugin's start, called by Flutter's plugin registration: puts the method handler on the
 * plugin's channel and tells it of the activity binding while an activity is attached.
 */
public class FlutterWebRTCPlugin {
  public static final String CHANNEL = "FlutterWebRTC.Method";
  private MethodCallHandlerImpl handler;

  public void onAttachedToEngine(FlutterEngine engine) {
    handler = new MethodCallHandlerImpl(engine.context);
    new MethodChannel(engine.getDartExecutor(), CHANNEL).setMethodCallHandler(handler);
  }

  public void onAttachedToActivity(ActivityPluginBinding binding) {
    handler.setBinding(binding);
  }

  public void onDetachedFromActivity() {
    handler.setBinding(null);
  }
}
