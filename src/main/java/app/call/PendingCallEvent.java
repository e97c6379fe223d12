package app.call;

/**
 * The call event that reached MainActivity before the Dart side asked for it (an accepted call, as
 * JSON). getPendingCallEventAndClear hands it out once.
 */
public final class PendingCallEvent {
    public static volatile String payload;

    private PendingCallEvent() {
    }
}
