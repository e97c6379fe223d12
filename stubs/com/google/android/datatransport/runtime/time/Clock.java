// Stand-in for datatransport's Clock: the current time in ms.
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
