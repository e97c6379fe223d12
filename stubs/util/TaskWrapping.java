// Stand-in for Firebase's Utilities.wrapOnComplete: the completion side whose task callers wait on.
package util;

import tasks.TaskSource;

public final class TaskWrapping {
    public static TaskSource wrapCompletion() {
        return new TaskSource();
    }
}
