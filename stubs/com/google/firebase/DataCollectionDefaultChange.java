// Stand-in for Firebase's DataCollectionDefaultChange event payload: the new default (B).
package com.google.firebase;

public final class DataCollectionDefaultChange {
    public final boolean B;

    public DataCollectionDefaultChange(boolean enabled) {
        B = enabled;
    }
}
