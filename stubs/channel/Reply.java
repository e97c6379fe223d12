// Stand-in for Flutter's BasicMessageChannel.Reply: hands a message reply back to the Dart side.
package channel;

public interface Reply {
    void reply(Object reply);
}
