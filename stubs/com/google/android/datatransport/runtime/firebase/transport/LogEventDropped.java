// Stand-in for datatransport's LogEventDropped: its Reason.
package com.google.android.datatransport.runtime.firebase.transport;

public final class LogEventDropped {
    private LogEventDropped() {
    }

    public enum Reason {
        REASON_UNKNOWN(0), MESSAGE_TOO_OLD(1), CACHE_FULL(2), PAYLOAD_TOO_BIG(3), MAX_RETRIES_REACHED(4), INVALID_PAYLOD(5), SERVER_ERROR(6);

        public final int number;

        Reason(int number) {
            this.number = number;
        }

        public static Reason of(int number) {
            for (Reason reason : values()) if (reason.number == number) return reason;
            return REASON_UNKNOWN;
        }
    }
}
