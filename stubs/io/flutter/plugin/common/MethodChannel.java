// Stand-in for Flutter's MethodChannel.
package io.flutter.plugin.common;

import J5.o;
import J5.p_2;
import J5.q_2;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(p_2 handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, q_2 callback) {
        messenger.send(name, new o(method, arguments), callback);
    }
}
