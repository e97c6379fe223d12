// Stand-in for Firebase's DataCollectionDefaultChange event payload: the new default.
package com.google.firebase;

public final class DataCollectionDefaultChange {
    public final boolean enabled;

    public DataCollectionDefaultChange(boolean enabled) {
        this.enabled = enabled;
    }
}
