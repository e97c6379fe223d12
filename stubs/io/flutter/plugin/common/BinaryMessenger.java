// Stand-in for Flutter's BinaryMessenger: carries method calls between the Dart side and the host by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Installs (or with null removes) the host's handler for calls coming from Dart on channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the host to the Dart side. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
