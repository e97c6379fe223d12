// Stand-in for a player listener that receives session snapshots.
package players;

import sessions.Snapshot;

public interface PlayerListener {
    void apply(Snapshot snapshot);
}
