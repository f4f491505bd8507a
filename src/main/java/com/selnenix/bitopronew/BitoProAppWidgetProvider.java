/*
 * Keeps the price-list widgets drawn and refreshed through two timers. onEnabled schedules
 * WidgetJob, which broadcasts ACTION_WIDGET_UPDATE at intervals of at least five minutes, and
 * onReceive turns that broadcast into onUpdate for every widget id. onUpdate rebuilds each
 * widget's list and click intents and registers a repeating alarm that starts AlarmService.
 * onDisabled cancels the jobs and the alarm once no widget remains.
 */
package com.selnenix.bitopronew;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class BitoProAppWidgetProvider extends AppWidgetProvider {
    /**
     * Equals the system's widget update action, so both the job's broadcast and the system's own
     * update take the onReceive branch.
     */
    public static final String ACTION_WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

    public static final int ALARM_ID = 11;
    /**
     * Five minutes, used both as the alarm interval and as the job's minimum delay.
     */
    public static final int INTERVAL_MILLIS = 300000;

    /**
     * Cached on this provider instance, so repeated setAlarm calls within one onUpdate pass reuse
     * the same PendingIntent.
     */
    private PendingIntent pi = null;

    /**
     * Builds a widget layout whose list rows come from WidgetService, with the empty view shown
     * while the adapter has no rows. Setting the intent's own URI as its data makes the intents of
     * different widgets differ by more than extras, which Intent matching ignores, so each widget
     * id gets its own factory.
     */
    static RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.bitopro_appwidget);

        Intent svcIntent = new Intent(context, WidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(R.id.widget_view, svcIntent);
        rv.setEmptyView(R.id.widget_view, R.id.empty_view);

        return rv;
    }

    @Override
    public void onDisabled(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));
        // Nothing is cancelled while any widget of this provider still exists.
        if (appWidgetIds.length != 0) {
            return;
        }

        // cancelAll removes every job this app scheduled, not only the one with ALARM_ID.
        cancelAllJobs(context);
        cancelAlarm(context);

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        ComponentName serviceName = new ComponentName(context, WidgetJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(ALARM_ID, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setMinimumLatency(INTERVAL_MILLIS);
        builder.setPersisted(true);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The first run comes after at least five minutes, and WidgetJob reschedules itself from
        // then on.
        scheduler.schedule(builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // WidgetJob's broadcast carries no widget ids, so all ids are looked up here and every
        // widget is updated.
        if (intent.getAction().equals(ACTION_WIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getPackageName(), BitoProAppWidgetProvider.class.getName()));

            this.onUpdate(context, appWidgetManager, widgetIds);
        }
        else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, INTERVAL_MILLIS); // 5 min later
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {

            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.putExtra("keep", false);
            // Request code 0 for every widget, so all widgets share one PendingIntent. Mutable, so the
            // rows' fill-in intents add their deep link.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0 , mainIntent, PendingIntent.FLAG_MUTABLE);

            RemoteViews rv = updateWidgetListView(context, appWidgetId);

            rv.setOnClickPendingIntent(R.id.widget_header, mainPendingIntent);
            rv.setPendingIntentTemplate(R.id.widget_view, mainPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, rv);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_view);

            // Runs once per widget, and each call replaces the alarm held by the same
            // PendingIntent, so one alarm remains. It first fires at the current time and then
            // every five minutes.
            setAlarm(context);
        }
    }

    private void cancelAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same component and request code as in setAlarm, so this matching PendingIntent cancels
        // that alarm.
        alarm.cancel(PendingIntent.getService(context, 0, new Intent(context, AlarmService.class), PendingIntent.FLAG_IMMUTABLE));
    }

    private void cancelAllJobs(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancelAll();
    }

    private void setAlarm(Context context) {
        // Instantiate alarm manager
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Intent that's send when alarm goes off
        Intent intent = new Intent(context, AlarmService.class);

        // Keep instance of pending intent to use later, when canceled
        if (pi == null)
        {
            pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        // Create timer that causes alarm to go off at regular intervals
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL_MILLIS, pi);
    }
}
