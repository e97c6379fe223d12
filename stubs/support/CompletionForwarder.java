// Stand-in for the plugin's get() completion listener (variant 3): answers {"snapshot": ...} or the failure.
package support;

import java.util.Collections;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import replies.ResultReply;

public final class CompletionForwarder implements OnCompleteListener {
    private final ResultReply reply;

    public CompletionForwarder(int variant, ResultReply reply) {
        this.reply = reply;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) reply.success(Collections.singletonMap("snapshot", task.getResult()));
        else reply.failure(task.getException());
    }
}
