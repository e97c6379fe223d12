// Stand-in for Firebase Messaging's WithinAppServiceConnection.BindRequest: an intent and the task finishing it.
package n4;

import android.content.Intent;

public final class G_2 {
    public final Intent a;
    public final tasks.TaskSource b = new tasks.TaskSource();

    public G_2(Intent intent) {
        this.a = intent;
    }
}
