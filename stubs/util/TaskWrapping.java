// Stand-in for Firebase's Utilities.wrapOnComplete: the completion side whose task callers wait on.
package util;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskWrapping {
    public static TaskCompletionSource wrapCompletion() {
        return new TaskCompletionSource();
    }
}
