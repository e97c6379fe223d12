package call;

import org.json.JSONObject;

/** The app's pending-call holder: the payload of the last call push, kept in memory for the life of the process. */
public final class PendingCallStore {
    /** The JSON payload of the last call push, or null. */
    public static volatile String pendingCall;
    /** The room id of that payload ("" when none). */
    public static volatile String currentRoomId = "";

    private PendingCallStore() {}

    public static void savePendingCall(String payload) {
        pendingCall = payload;
        try {
            currentRoomId = new JSONObject(payload).optString("room_id", "");
        } catch (Exception e) {
            currentRoomId = "";
        }
    }

    public static void clear() {
        pendingCall = null;
        currentRoomId = "";
    }
}
