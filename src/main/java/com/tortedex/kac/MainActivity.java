package com.tortedex.kac;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.WindowManager;

import app.call.IncomingCallManager;
import app.call.PendingCallEvent;
import app.channel.EventChannel;
import app.dispatch.TaskDispatcher;
import app.dispatch2.ActionRunnable;
import app.state.CallState;
import app.update.CrashReporter;
import app.update.UpdateInstaller;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: installs the crash reporter, registers the main and update channels and takes
 * the intents the app sends it (a call accept, the open-update action, a join link).
 */
public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "com.tortedex.kac/main";
    public static final String UPDATE_CHANNEL = "com.tortedex.kac/update";
    public static final String UPDATE_EVENTS_CHANNEL = "com.tortedex.kac/update_events";

    public static final AtomicLong intentCounter = new AtomicLong();
    /** Raised while an accept is being handled; ActionRunnable 4 and a new incoming call lower it. */
    public static final AtomicBoolean handledFlag = new AtomicBoolean(false);
    public static volatile MethodChannel methodChannel;
    /** The last call action sent while the channel did not exist yet. */
    public static volatile Pair<String, Map<?, ?>> lastEntry;
    public static volatile Runnable pendingActionRunnable;
    public static volatile Handler mainHandler;
    /** A join link from a VIEW intent, until the Dart side reads it. */
    public static volatile String joinLink;

    /** Set by the Dart side (setCallActive): picture-in-picture is allowed only during a call. */
    public volatile boolean pipEnabled;
    public UpdateInstaller updateInstaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext(), previous));
        }
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        channel.setMethodCallHandler(new TaskDispatcher(0, this));
        updateInstaller = new UpdateInstaller(this,
                new EventChannel(flutterEngine.getDartExecutor(), UPDATE_EVENTS_CHANNEL), new CallState(this));
        new MethodChannel(flutterEngine.getDartExecutor(), UPDATE_CHANNEL)
                .setMethodCallHandler(new TaskDispatcher(8, updateInstaller));
        methodChannel = channel;
        // An action kept while there was no channel is delivered now, once.
        Pair<String, Map<?, ?>> kept = lastEntry;
        lastEntry = null;
        if (kept != null) IncomingCallManager.INSTANCE.dispatchCallAction(kept.getFirst(), kept.getSecond());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (updateInstaller != null) updateInstaller.cancel();
        MethodChannel channel = methodChannel;
        // Actions are kept in lastEntry again until a new engine's channel exists.
        if (channel != null && channel.messenger == getFlutterEngine()) methodChannel = null;
        super.onDestroy();
    }

    /** Enters picture-in-picture when the Dart side marked a call active; answers whether it did. */
    public boolean enterPip() {
        if (!pipEnabled || Build.VERSION.SDK_INT < 26) return false;
        return enterPictureInPictureMode(new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16)).build());
    }

    /** Shows the activity over the lock screen, turning the screen on and keeping it on. */
    static void showOverLockScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if ("accept".equals(intent.getStringExtra("call_action"))) {
            String callId = intent.getStringExtra("extra_call_id");
            if (callId == null) callId = "";
            // The same accept arriving again (onCreate and onNewIntent) is handled once.
            if (!handledFlag.compareAndSet(false, true)) return;
            try {
                PendingCallEvent.payload = new JSONObject()
                        .put("action", "accept")
                        .put("callId", callId)
                        .put("caller", intent.getStringExtra("extra_caller"))
                        .put("callerName", intent.getStringExtra("extra_display_name"))
                        .put("avatarUrl", intent.getStringExtra("extra_avatar_url"))
                        .put("payload", intent.getStringExtra("extra_payload"))
                        .toString();
            } catch (JSONException error) {
                Log.e("IncomingCall", "Could not keep the accepted call", error);
            }
            // The accepted call goes on over the lock screen, with the screen kept on.
            showOverLockScreen(this);
            intent.removeExtra("call_action");
            new Handler(Looper.getMainLooper()).post(new ActionRunnable(4, callId, this));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            joinLink = intent.getData().toString();
        }
    }
}
