// Stand-in for a Java-Pigeon host call's result: the answer goes first in the wrapped list sent back.
package hostapi;

import java.util.ArrayList;

import io.flutter.plugin.common.BasicMessageChannel.Reply;
import replies.ResultReply;

public class ListReply {
    private final ArrayList<Object> wrapped;
    private final Reply reply;

    public ListReply(ArrayList<Object> wrapped, Reply reply, int variant) {
        this.wrapped = wrapped;
        this.reply = reply;
    }

    public void success(Object result) {
        wrapped.add(0, result);
        reply.reply(wrapped);
    }

    public void error(Throwable error) {
        reply.reply(new ArrayList<>(ResultReply.wrapError(error)));
    }
}
