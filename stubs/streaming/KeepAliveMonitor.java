// Stand-in for media3's RTSP KeepAliveMonitor: sends OPTIONS with the session every interval while running.
package streaming;

import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.ImmutableMap;

public final class KeepAliveMonitor implements Runnable {
    public final StreamClient client;
    public final long intervalMs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean running;

    public KeepAliveMonitor(StreamClient client, long intervalMs) {
        this.client = client;
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        client.sender.send(client.sender.newRequest(4, client.sessionId, ImmutableMap.of(), client.uri));
        handler.postDelayed(this, intervalMs);
    }
}
