package scheduling;

import android.content.BroadcastReceiver;

/**
 * The completion callback that the decline path hands to NativeCallDeclineQueue (the tree names it
 * actions.CallState and scheduling.CallState); variant 8 finishes a receiver's PendingResult.
 */
public final class CallState {
    public final int variant;
    public final Object target;

    public CallState(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    public void onSuccess() {
        finish();
    }

    public void onFailure() {
        finish();
    }

    private void finish() {
        if (variant != 8) throw new IllegalStateException("unknown variant " + variant);
        ((BroadcastReceiver.PendingResult) target).finish();
    }
}
