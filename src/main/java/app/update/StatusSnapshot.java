/*
 * Value holding a status code, a received count and a reason code, with equality, hash code and
 * text over all three fields.
 */
package app.update;

/** Snapshot of a status code, a received count and a reason. */
public final class StatusSnapshot {

    public final int status;
    public final long received;
    public final int reason;

    /**
     * The arguments come in the order received, status, reason, unlike the field order. Status and
     * reason are both int, so swapping them still type-checks.
     */
    public StatusSnapshot(long received, int status, int reason) {
        this.status = status;
        this.received = received;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatusSnapshot)) return false;
        StatusSnapshot that = (StatusSnapshot) o;
        if (status != that.status) return false;
        if (received != that.received) return false;
        return reason == that.reason;
    }

    @Override
    public int hashCode() {
        // The fields are folded in the order status, received, reason with multiplier 31: status
        // 1, received 0 and reason 2 give (31+0)*31+2 = 963.
        int result = Integer.hashCode(status) * 31;
        result = (Long.hashCode(received) + result) * 31;
        return Integer.hashCode(reason) + result;
    }

    @Override
    public String toString() {
        return "Snapshot(status=" + status + ", received=" + received + ", reason=" + reason + ")";
    }

}
