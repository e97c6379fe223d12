// Stand-in for the plugin's value read on its thread pool (variant 3): the snapshot at key, query applied.
package work;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import database.Query;
import hostapi.HostApp;
import hostapi.HostRequest;
import hostapi.ValueReply;
import scheduling.RepoTask;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RequestTask implements Runnable {
    private final HostApp app;
    private final String key;
    private final ValueReply reply;
    private final HostRequest request;

    public RequestTask(HostApp app, String key, ValueReply reply, HostRequest request, int variant) {
        this.app = app;
        this.key = key;
        this.reply = reply;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            reply.success(read(app, key, request == null ? null : request.a));
        } catch (Exception e) {
            reply.error(e);
        }
    }

    /** Reads on the repo's thread and waits for the snapshot map. */
    public static Object read(HostApp app, String path, List<Map<String, Object>> modifiers) throws Exception {
        Query query = P5.k_2.c(P5.k_2.b(app).reference(path == null ? "" : path), modifiers);
        TaskCompletionSource source = new TaskCompletionSource();
        CountDownLatch latch = new CountDownLatch(1);
        source.getTask().addOnCompleteListener(task -> latch.countDown());
        query.repo.schedule(new RepoTask(query.repo, query, source, query.repo, 18, false));
        latch.await();
        if (source.getTask().getException() != null) throw source.getTask().getException();
        return source.getTask().getResult();
    }
}
