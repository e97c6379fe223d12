/*
 * Prints each visible step of the app's start instead of asserting anything: the activity's
 * component, its title, its visible view tree, the channel names its engine holds, one diagnostics
 * call's answer and the class of the default uncaught-exception handler. StubServer and the
 * AndroidKeyStore provider are brought up before the activity is built, so MainActivity finds both
 * during creation.
 */
package com.tortedex.kac;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, as README describes: the server stand-in up, MainActivity created under
 * Robolectric as Android would, then what its screen shows and which channels it registered.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        server.StubServer.start();
        // The platform's part of a process start: the AndroidKeyStore provider.
        keystore.AndroidKeyStoreProvider.install();
        // setup() drives create, start, post-create, resume and visible; idling the main looper
        // afterwards runs whatever the activity posted during start, so the printed screen is
        // settled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // resumed is taken from isFinishing(), so it prints true for any activity that has not
        // been asked to finish.
        System.out.println("MainActivity started: " + activity.getComponentName().flattenToShortString()
                + ", resumed=" + !activity.isFinishing());
        System.out.println("Screen: title \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        FlutterEngine engine = activity.getFlutterEngine();
        System.out.println("Channels registered: " + engine.handlers.keySet());
        // The call goes through MainActivity's own channel with null arguments; whichever callback
        // fires prints the outcome, and nothing waits, so only an answer given during this call is
        // printed.
        engine.callFromDart(MainActivity.CHANNEL, "callDiagnosticsInfo", null, new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println("callDiagnosticsInfo -> " + result); }
            @Override public void error(String code, String message, Object details) { System.out.println("callDiagnosticsInfo error " + code + ": " + message); }
            @Override public void notImplemented() { System.out.println("callDiagnosticsInfo not implemented"); }
        });
        // getDefaultUncaughtExceptionHandler() returns null when none is set, and getClass() would
        // then throw, so this line also requires that start installed a handler.
        System.out.println("Uncaught-exception handler: " + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
    }

    /**
     * Walks the tree depth-first, adding two spaces of indent per level; only VISIBLE views are
     * printed, but children of a hidden group are still visited, so a visible child can appear
     * with no parent line above it.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getVisibility() == View.VISIBLE) System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
