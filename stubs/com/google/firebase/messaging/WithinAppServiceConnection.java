// Stand-in for Firebase Messaging's WithinAppServiceConnection: its BindRequest, an intent and the task finishing it.
package com.google.firebase.messaging;

import android.content.Intent;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class WithinAppServiceConnection {
    private WithinAppServiceConnection() {
    }

    public static final class BindRequest {
        public final Intent intent;
        public final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        public BindRequest(Intent intent) {
            this.intent = intent;
        }
    }
}
