// Stand-in for the short-named merged holder: an RTSP header builder (MessageHeaders) and, in C, a task result (ActionRunnable 17).
package com.dexterous.flutterlocalnotifications;

import com.google.common.collect.ImmutableListMultimap;

import java.util.List;
import java.util.Map;

import com.google.common.base.Preconditions;
import streaming.MessageHeaders;

public final class c_2 {
    public final ImmutableListMultimap.Builder<String, String> a = ImmutableListMultimap.builder();
    public Object C;

    /** kind 14: an empty header builder. */
    public c_2(int kind) {
    }

    /** The headers every RTSP message carries: CSeq, and User-Agent and Session when set. */
    public c_2(int cSeq, String userAgent, String sessionId) {
        add("CSeq", String.valueOf(cSeq));
        if (userAgent != null) {
            add("User-Agent", userAgent);
        }
        if (sessionId != null) {
            add("Session", sessionId);
        }
    }

    public c_2 add(String name, String value) {
        a.put(MessageHeaders.canonical(name.trim()), value.trim());
        return this;
    }

    public c_2 addAll(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            add(header.getKey(), header.getValue());
        }
        return this;
    }

    /** Adds "Name: value" lines; a line without a colon is an IllegalArgumentException. */
    public void b(List<String> lines) {
        for (String line : lines) {
            int colon = line.indexOf(':');
            Preconditions.checkArgument(colon > 0);
            add(line.substring(0, colon), line.substring(colon + 1));
        }
    }
}
