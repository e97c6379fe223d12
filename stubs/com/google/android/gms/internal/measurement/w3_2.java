// Stand-in for the measurement client: runs its actions in order, keeps the events it logged while enabled.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class w3_2 {
    public final List<Object[]> events = new ArrayList<>();
    public boolean enabled = true;

    public synchronized void a(Runnable action) {
        action.run();
    }

    public void log(String origin, String name, Bundle params) {
        if (enabled) events.add(new Object[] {origin, name, new Bundle(params)});
    }
}
