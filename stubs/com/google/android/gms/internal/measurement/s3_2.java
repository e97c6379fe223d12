// Stand-in for the measurement client's set-collection-enabled action.
package com.google.android.gms.internal.measurement;

public final class s3_2 implements Runnable {
    private final w3_2 client;
    private final boolean enabled;

    public s3_2(w3_2 client, boolean enabled) {
        this.client = client;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        client.enabled = enabled;
    }
}
