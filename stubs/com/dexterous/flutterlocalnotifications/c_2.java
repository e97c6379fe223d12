// Stand-in for a short-named merged holder: in C, a task result (ActionRunnable 17).
package com.dexterous.flutterlocalnotifications;

public final class c_2 {
    public Object C;
}
