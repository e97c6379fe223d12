// Stand-in for the plugin's write completion listener (variant 3): answers once, unless setPriority's 3 s fallback did.
package listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import kotlin.jvm.internal.Ref;
import replies.ResultReply;

public final class CompletionListener implements OnCompleteListener {
    private final Ref.BooleanRef answered;
    private final ResultReply reply;

    public CompletionListener(int variant, Ref.BooleanRef answered, ResultReply reply) {
        this.answered = answered;
        this.reply = reply;
    }

    @Override
    public void onComplete(Task task) {
        synchronized (answered) {
            if (answered.element) return;
            answered.element = true;
        }
        if (task.isSuccessful()) reply.success(null);
        else reply.failure(task.getException());
    }
}
