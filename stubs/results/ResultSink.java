// Stand-in for a library's result callback: a produced value, a failure, or a delivered payload.
package results;

import payloads.Payload;

public interface ResultSink {
    void succeed(Object value);

    void fail(Exception error);

    void deliver(Payload payload);
}
