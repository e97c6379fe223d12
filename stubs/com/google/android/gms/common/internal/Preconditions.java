// Stand-in for Play services' Preconditions: the null and empty-string checks.
package com.google.android.gms.common.internal;

public final class Preconditions {
    private Preconditions() {
    }

    /** NullPointerException for null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** IllegalArgumentException with errorMessage for a null or empty string. */
    public static String checkNotEmpty(String string, Object errorMessage) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }
}
