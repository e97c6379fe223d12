// Stand-in for the datatransport AlarmManagerSchedulerBroadcastReceiver; CleanupTask only reads its static field.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public final class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;

    private AlarmManagerSchedulerBroadcastReceiver() {}
}
