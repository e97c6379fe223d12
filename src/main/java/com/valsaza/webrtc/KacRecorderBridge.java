/*
 * Routes "kacRecording…" method-channel calls to one local recorder, after first letting the
 * upload queue claim any call. A video start needs screen-capture consent, so the call and result
 * are parked, the consent screen opens, and onActivityResult resumes them through begin. begin
 * builds the recorder paused, starts a foreground service and waits for it to report through a
 * ResultReceiver, racing a ten-second timeout; a shared flag lets only the first of the two act.
 * The recorder field is the single slot: stop frees it on the recorder's worker thread, and the
 * start path checks that slot before starting.
 */
package com.valsaza.webrtc;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import java.util.HashMap;

final class KacRecorderBridge implements ActivityResultListener {
    /**
     * Marks the consent result in onActivityResult; results with any other request code are passed
     * on untouched.
     */
    private static final int SCREEN_REQUEST = 28751;

    private final MethodCallHandlerImpl host;
    private final Context context;
    private KacLocalRecorder recorder;
    private ActivityPluginBinding binding;
    /**
     * Set only while the consent screen is open, and cleared by the consent result or by
     * kacRecordingCancelPending.
     */
    private MethodCall pendingCall;
    private Result pendingResult;
    /**
     * A cancel leaves this true until the consent screen returns, so a new start is refused in the
     * meantime.
     */
    private boolean consentOpen = false;

    public KacRecorderBridge(MethodCallHandlerImpl host, Context context) {
        this.host = host;
        this.context = context;
    }

    public boolean handle(MethodCall call, Result result) {
        // The upload queue is asked first, so it sees every call, including calls without the
        // kacRecording prefix.
        if (KacRecordingUploadQueue.handle(context, call, result)) return true;
        // Returning false lets the caller route the call elsewhere.
        if (!call.method.startsWith("kacRecording")) return false;
        try {
            if (call.method.equals("kacRecordingStart")) {
                // Only one recorder at a time: a live recorder, a parked start or an open consent
                // screen rejects the call, and the catch at the end turns the throw into a
                // LOCAL_RECORDING error.
                if (recorder != null || pendingResult != null || consentOpen) {
                    throw new IllegalStateException("Recorder already starting or running");
                }
                var video = Boolean.TRUE.equals(call.argument("video"));
                // Audio only, or video while KacSharedScreenCapturer.isActive() is true, skips
                // consent and passes a null permission to begin.
                if (!video || KacSharedScreenCapturer.isActive()) {
                    begin(call, result, null);
                    return true;
                }
                var activity = host.getActivity();
                // The result listener is registered only through the binding, so without it the
                // consent answer could never arrive.
                if (activity == null || binding == null) {
                    throw new IllegalStateException("Open the call screen before recording");
                }
                // Parked before the consent screen opens, so onActivityResult can find them.
                pendingCall = call;
                pendingResult = result;
                consentOpen = true;
                var manager = (MediaProjectionManager)
                        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                try {
                    // From API 34 the intent carries a config for the default display.
                    var intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            ? manager.createScreenCaptureIntent(
                            MediaProjectionConfig.createConfigForDefaultDisplay())
                            : manager.createScreenCaptureIntent();
                    activity.startActivityForResult(intent, SCREEN_REQUEST);
                } catch (Exception exception) {
                    // Rolls back the parked state so later starts are not blocked; the rethrow
                    // reaches the outer catch.
                    pendingCall = null;
                    pendingResult = null;
                    consentOpen = false;
                    throw exception;
                }
                return true;
            }
            if (call.method.equals("kacRecordingCancelPending")) {
                // Answers the parked start with CALL_ENDED; a consent result that comes later
                // finds no result and only clears the flag.
                if (pendingResult != null) {
                    pendingResult.error(
                            "CALL_ENDED",
                            "Call ended before recording started",
                            null);
                    pendingResult = null;
                    pendingCall = null;
                }
                result.success(true);
                return true;
            }
            if (call.method.equals("kacRecordingStatus")) {
                var status = new HashMap<String, Object>();
                status.put("active", recorder != null);
                if (recorder != null) {
                    status.put("screenStopped", recorder.projectionStopped());
                    if (recorder.error() != null) {
                        status.put("error", recorder.error().toString());
                    }
                }
                result.success(status);
                return true;
            }
            // The remaining methods need a running recorder; with none they answer null, not an
            // error.
            var active = recorder;
            if (active == null) {
                result.success(null);
                return true;
            }
            if (call.method.equals("kacRecordingTracks")) {
                active.muted(Boolean.TRUE.equals(call.argument("muted")));
                result.success(true);
            } else if (call.method.equals("kacRecordingPause")) {
                // Runs on the recorder's worker, so the answer comes only after the pause has been
                // applied there.
                active.worker.post(() -> {
                    active.pause(Boolean.TRUE.equals(call.argument("paused")));
                    result.success(true);
                });
            } else if (call.method.equals("kacRecordingStop")) {
                // Sample callbacks are detached on the calling thread before the stop is queued,
                // so no new samples are fed to a stopping recorder.
                host.recordSamplesReadyCallbackAdapter.removeCallback(active.input);
                host.playbackSamplesReadyCallbackAdapter.removeCallback(active.output);
                active.worker.post(() -> {
                    try {
                        result.success(active.stop());
                    } catch (Exception exception) {
                        result.error("RECORDER_STOP", exception.toString(), null);
                    } finally {
                        // Cleared in finally, so a failed stop still frees the slot and ends the
                        // service; begin's callbacks compare against this field to detect a stop
                        // that came first.
                        this.recorder = null;
                        context.stopService(new Intent(context, KacRecorderService.class));
                    }
                });
            } else {
                result.notImplemented();
            }
            return true;
        } catch (Exception exception) {
            result.error("LOCAL_RECORDING", exception.toString(), null);
            return true;
        }
    }

    @Override
    public boolean onActivityResult(int request, int code, Intent data) {
        // Parked state is taken and cleared before the answer, so a repeated result cannot answer
        // the same call twice.
        if (request != SCREEN_REQUEST) return false;
        consentOpen = false;
        var result = pendingResult;
        var call = pendingCall;
        pendingResult = null;
        pendingCall = null;
        if (result == null) return true;
        // A denied request or a missing data intent fails the start with SCREEN_PERMISSION.
        if (code != Activity.RESULT_OK || data == null) {
            result.error(
                    "SCREEN_PERMISSION",
                    "Screen recording permission was not granted",
                    null);
            return true;
        }
        begin(call, result, data);
        return true;
    }

    public void setBinding(ActivityPluginBinding value) {
        // Moves this listener from the old binding to the new one; null only detaches it.
        if (binding != null) binding.removeActivityResultListener(this);
        binding = value;
        if (binding != null) binding.addActivityResultListener(this);
    }

    /**
     * permission is the consent data intent, or null for audio only or an already active shared
     * capture.
     */
    private void begin(MethodCall request, Result response, Intent permission) {
        try {
            var video = Boolean.TRUE.equals(request.argument("video"));
            // A copy, so the real screen size does not overwrite the app's own display metrics.
            var display = new DisplayMetrics();
            display.setTo(context.getResources().getDisplayMetrics());
            if (host.getActivity() != null) {
                host.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(display);
            }
            // Caps the longer side at 1280 and never scales up; a 2560×1440 display gives scale
            // 0.5 and a 1280×720 recording.
            var scale = Math.min(1d, 1280d / Math.max(display.widthPixels, display.heightPixels));
            // Rounds down to an even size of at least 2, so an unscaled 1000×721 display records
            // at 1000×720.
            var width = Math.max(2, (int) (display.widthPixels * scale) / 2 * 2);
            var height = Math.max(2, (int) (display.heightPixels * scale) / 2 * 2);
            var local = new KacLocalRecorder((String) request.argument("path"), video, width, height);
            // The slot is taken before the service starts, so another start is refused and a stop
            // can reach this recorder.
            recorder = local;
            local.muted(Boolean.TRUE.equals(request.argument("muted")));
            // Created paused; within this class only kacRecordingPause changes that.
            local.pause(true);
            var service = new Intent(context, KacRecorderService.class);
            service.putExtra("video", video);
            var main = new Handler(Looper.getMainLooper());
            // A one-element array shared by the timeout and the receiver, both on the main looper,
            // so only the first of them to run acts.
            var timedOut = new boolean[]{false};
            // Gives up when the foreground service does not report back in time.
            var timeout = new Runnable() {
                @Override
                public void run() {
                    if (timedOut[0]) return;
                    timedOut[0] = true;
                    // Cleanup runs on the worker, then its looper quits, so this recorder cannot
                    // be reused. A stop that came first has quit the worker and freed the slot,
                    // which may hold a newer recorder by now; then only the answer is left.
                    if (!local.worker.post(() -> {
                        local.release();
                        local.worker.getLooper().quitSafely();
                        if (recorder == local) {
                            recorder = null;
                            context.stopService(service);
                        }
                        response.error(
                                "RECORDER_START", "Foreground service did not start", null);
                    })) {
                        response.error("RECORDER_START", "Foreground service did not start", null);
                    }
                }
            };
            var ready =
                    new ResultReceiver(main) {
                        @Override
                        public void onReceiveResult(int code, Bundle error) {
                            if (timedOut[0]) return;
                            timedOut[0] = true;
                            // Cancels the pending ten-second timeout once the service has
                            // answered.
                            main.removeCallbacks(timeout);
                            if (!local.worker.post(() -> {
                                try {
                                    // The service reports 0 once it runs in the foreground.
                                    if (code != 0) {
                                        // A failing service puts its message under "error" in the
                                        // bundle.
                                        throw new IllegalStateException(
                                                error == null ? "Foreground service failed" : error.getString("error"));
                                    }
                                    // A stop that came first has released this recorder and freed the slot.
                                    if (recorder != local) {
                                        throw new IllegalStateException("Recording stopped before it started");
                                    }
                                    // The recorder is started before the callbacks are attached,
                                    // so samples reach it only once it runs.
                                    local.start();
                                    if (video) local.startScreen(context, permission);
                                    host.recordSamplesReadyCallbackAdapter.addCallback(local.input);
                                    host.playbackSamplesReadyCallbackAdapter.addCallback(local.output);
                                    response.success(Boolean.TRUE);
                                } catch (Exception exception) {
                                    local.release();
                                    local.worker.getLooper().quitSafely();
                                    if (recorder == local) {
                                        recorder = null;
                                        context.stopService(service);
                                    }
                                    response.error("RECORDER_START", exception.toString(), null);
                                }
                            })) {
                                // The stop has already quit the worker.
                                response.error("RECORDER_START", "Recording stopped before it started", null);
                            }
                        }
                    };
            service.putExtra("ready", ready);
            // 10000 ms is the ten-second limit for the service to report back.
            main.postDelayed(timeout, 10000L);
            try {
                // From API 26 the start goes through
                // KacRecorderNotifications.startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    KacRecorderNotifications.startForegroundService(context, service);
                } else {
                    context.startService(service);
                }
            } catch (Exception exception) {
                // Marks the race as decided, so a late service answer is ignored and the timeout
                // does not fire.
                main.removeCallbacks(timeout);
                timedOut[0] = true;
                local.worker.post(() -> {
                    local.release();
                    local.worker.getLooper().quitSafely();
                    recorder = null;
                    response.error("RECORDER_START", exception.toString(), null);
                });
            }
        } catch (Exception exception) {
            response.error("RECORDER_START", exception.toString(), null);
        }
    }
}
