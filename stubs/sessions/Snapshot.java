// Stand-in for a player's session state snapshot.
package sessions;

public final class Snapshot {
    public final int state;
    public final long positionMs;

    public Snapshot(int state, long positionMs) {
        this.state = state;
        this.positionMs = positionMs;
    }
}
