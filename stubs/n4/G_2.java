// Stand-in for Firebase Messaging's WithinAppServiceConnection.BindRequest: an intent and the task finishing it.
package n4;

import android.content.Intent;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class G_2 {
    public final Intent a;
    public final TaskCompletionSource b = new TaskCompletionSource();

    public G_2(Intent intent) {
        this.a = intent;
    }
}
