// Stand-in for the data-transport JobService: a started job runs its work off the main thread, then finishes (ActionRunnable 12).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.dispatch2.ActionRunnable;

public class JobInfoSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(new ActionRunnable(12, this, params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
