// Stand-in for a library's intent callback.
package intents;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
