/*
 * Job that fires the widget update broadcast and then schedules its own next run. This forms a
 * chain of one-shot jobs at least five minutes apart, which lasts until the provider cancels all
 * jobs.
 */
package com.selnenix.bitopronew;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

@SuppressLint({"SpecifyJobSchedulerIdRange"})
public class WidgetJob extends JobService {
    @Override
    @SuppressLint({"SpecifyJobSchedulerIdRange"})
    public boolean onStartJob(JobParameters params) {
        // Handled by BitoProAppWidgetProvider.onReceive, which updates every widget.
        Intent intent = new Intent(BitoProAppWidgetProvider.ACTION_WIDGET_UPDATE);
        // Explicit to this app: implicit broadcasts don't reach manifest receivers on API 26+.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        ComponentName serviceName = new ComponentName(getApplicationContext(), WidgetJob.class);
        // Reusing ALARM_ID replaces any pending job with that id, so only one chain runs.
        JobInfo.Builder builder = new JobInfo.Builder(BitoProAppWidgetProvider.ALARM_ID, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setMinimumLatency(BitoProAppWidgetProvider.INTERVAL_MILLIS);
        builder.setPersisted(true);
        JobScheduler scheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a job stopped by the system is not rescheduled.
        return false;
    }
}
