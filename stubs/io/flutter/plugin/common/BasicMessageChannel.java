// Stand-in for Flutter's BasicMessageChannel: its MessageHandler, which receives one message with its reply, and the
// Reply that hands it back to the Dart side.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    private BasicMessageChannel() {
    }

    public interface MessageHandler {
        void handleMessage(Object message, Reply callback);
    }

    public interface Reply {
        void reply(Object reply);
    }
}
