// Stand-in for Flutter's FlutterEngine (with its DartExecutor): no Dart VM; it keeps the handlers registered per
// channel, so the host or a test can call them as the Dart side would, and records the calls sent to Dart.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlutterEngine implements BinaryMessenger {
    public final Context context;
    /** Host handlers by channel name. */
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    /** Calls sent to the Dart side, in order, each as {channel, call}. */
    public final List<Object[]> sentToDart = new ArrayList<>();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public BinaryMessenger getDartExecutor() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public synchronized void send(String channel, MethodCall call, MethodChannel.Result reply) {
        sentToDart.add(new Object[] {channel, call});
        // The Dart side of this stand-in implements no methods.
        if (reply != null) reply.notImplemented();
    }

    /** A call from the Dart side: handled by the channel's handler, or notImplemented when none is set. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException error) {
            // As Flutter's MethodChannel does: the handler's exception goes back to Dart as an "error" reply.
            result.error("error", error.getMessage(), null);
        }
    }
}
