package com.valsaza.webrtc;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The WebRTC plugin's method handler. The audio device hands its recorded and played samples to the
 * two adapters, which pass them on to every callback added to them; the recording calls go to the
 * KacRecorderBridge.
 */
public class MethodCallHandlerImpl implements MethodCallHandler {
  public static final class RecordSamplesReadyCallbackAdapter
      implements JavaAudioDeviceModule.SamplesReadyCallback {
    private final CopyOnWriteArrayList<JavaAudioDeviceModule.SamplesReadyCallback> callbacks =
        new CopyOnWriteArrayList<>();

    public void addCallback(JavaAudioDeviceModule.SamplesReadyCallback callback) {
      callbacks.add(callback);
    }

    public void removeCallback(JavaAudioDeviceModule.SamplesReadyCallback callback) {
      callbacks.remove(callback);
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
      for (JavaAudioDeviceModule.SamplesReadyCallback callback : callbacks) {
        callback.onWebRtcAudioRecordSamplesReady(samples);
      }
    }
  }

  public static final class PlaybackSamplesReadyCallbackAdapter
      implements JavaAudioDeviceModule.PlaybackSamplesReadyCallback {
    private final CopyOnWriteArrayList<JavaAudioDeviceModule.PlaybackSamplesReadyCallback> callbacks =
        new CopyOnWriteArrayList<>();

    public void addCallback(JavaAudioDeviceModule.PlaybackSamplesReadyCallback callback) {
      callbacks.add(callback);
    }

    public void removeCallback(JavaAudioDeviceModule.PlaybackSamplesReadyCallback callback) {
      callbacks.remove(callback);
    }

    @Override
    public void onWebRtcAudioTrackSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
      for (JavaAudioDeviceModule.PlaybackSamplesReadyCallback callback : callbacks) {
        callback.onWebRtcAudioTrackSamplesReady(samples);
      }
    }
  }

  public final RecordSamplesReadyCallbackAdapter recordSamplesReadyCallbackAdapter =
      new RecordSamplesReadyCallbackAdapter();
  public final PlaybackSamplesReadyCallbackAdapter playbackSamplesReadyCallbackAdapter =
      new PlaybackSamplesReadyCallbackAdapter();
  private final KacRecorderBridge recorder;
  private ActivityPluginBinding binding;

  public MethodCallHandlerImpl(Context context) {
    recorder = new KacRecorderBridge(this, context.getApplicationContext());
  }

  /** The activity of the current binding, or null while no activity is attached. */
  public Activity getActivity() {
    return binding == null ? null : binding.getActivity();
  }

  /** Called on attach (and config-change reattach) with the binding, and with null on detach. */
  public void setBinding(ActivityPluginBinding value) {
    binding = value;
    recorder.setBinding(value);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (!recorder.handle(call, result)) result.notImplemented();
  }
}
