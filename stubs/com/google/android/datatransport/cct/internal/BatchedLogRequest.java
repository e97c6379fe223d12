// Stand-in for datatransport CCT's BatchedLogRequest: its log requests, encoded as "logRequest".
package com.google.android.datatransport.cct.internal;

import java.util.List;

public final class BatchedLogRequest {
    private final List<Object> logRequests;

    public BatchedLogRequest(List<Object> logRequests) {
        this.logRequests = logRequests;
    }

    public List<Object> getLogRequests() {
        return logRequests;
    }
}
