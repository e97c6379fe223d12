// Stand-in for Flutter's BasicMessageChannel.MessageHandler: receives one message with its reply.
package messaging;

import channel.Reply;

public interface MessageHandler {
    void handleMessage(Object message, Reply callback);
}
