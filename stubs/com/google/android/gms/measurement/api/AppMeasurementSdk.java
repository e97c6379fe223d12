// Stand-in for AppMeasurementSdk: hands each call to its measurement client (a).
package com.google.android.gms.measurement.api;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.w3_2;

public final class AppMeasurementSdk {
    public final w3_2 a;

    public AppMeasurementSdk(w3_2 client) {
        a = client;
    }

    public void logEvent(String origin, String name, Bundle params) {
        a.a(() -> a.log(origin, name, params));
    }
}
