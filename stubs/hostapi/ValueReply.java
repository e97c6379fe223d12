// Stand-in for a Java-Pigeon host call's single-value result.
package hostapi;

import java.util.ArrayList;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

public final class ValueReply extends ListReply {
    public ValueReply(ArrayList<Object> wrapped, Reply reply, int variant) {
        super(wrapped, reply, variant);
    }
}
