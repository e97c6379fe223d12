// Stand-in for the plugin's get() completion listener (variant 3): answers {"snapshot": ...} or the failure.
package support;

import java.util.Collections;

import a3.c_2;
import a3.h;
import replies.ResultReply;

public final class CompletionForwarder implements c_2 {
    private final ResultReply reply;

    public CompletionForwarder(int variant, ResultReply reply) {
        this.reply = reply;
    }

    @Override
    public void i(h task) {
        if (task.isSuccessful()) reply.success(Collections.singletonMap("snapshot", task.getResult()));
        else reply.failure(task.getException());
    }
}
