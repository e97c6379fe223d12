// Stand-in for FirebaseMessaging: `E` is its installations instance, r() fetches the token task.
package R2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class X4_2 {
    public final Object E;

    public X4_2(Object installations) {
        this.E = installations;
    }

    /** A new token task, built from the installation id (created afresh when its file is gone). */
    public Task r() {
        TaskCompletionSource source = new TaskCompletionSource();
        try {
            source.setResult("token:" + ((i4.d_2) E).a());
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
