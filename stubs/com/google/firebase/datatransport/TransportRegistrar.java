// Stand-in for firebase-datatransport's TransportRegistrar: its factories yield a transport factory per CCT destination.
package com.google.firebase.datatransport;

import android.content.Context;

import components.ComponentSource;

public final class TransportRegistrar {
    /** Transport factory bound to the app context and one destination. */
    public static final class Factory {
        public final Context context;
        public final String destination;

        Factory(Context context, String destination) {
            this.context = context;
            this.destination = destination;
        }
    }

    /** Legacy CCT destination. */
    public static Object a(ComponentSource container) {
        return new Factory((Context) container.get(Context.class), "cct-legacy");
    }

    public static Object b(ComponentSource container) {
        return new Factory((Context) container.get(Context.class), "cct");
    }

    public static Object c(ComponentSource container) {
        return new Factory((Context) container.get(Context.class), "cct");
    }
}
