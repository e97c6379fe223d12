// Stand-in for the RTSP message channel's sender: message lines are written to the output as CRLF-joined bytes.
package streams;

import app.dispatch2.ActionRunnable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;

public final class StreamWriter {
    /** An OutputStream. */
    public final Object output;
    public final Executor executor;

    public StreamWriter(Object output, Executor executor) {
        this.output = output;
        this.executor = executor;
    }

    public void send(List<String> lines) {
        byte[] bytes = String.join(streaming.MessageParser.SEPARATOR, lines).getBytes(StandardCharsets.UTF_8);
        executor.execute(new ActionRunnable(this, bytes, lines));
    }
}
