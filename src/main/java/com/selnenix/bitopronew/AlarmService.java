/*
 * Service started by the repeating alarm that refreshes every home-screen widget and then stops
 * itself. Each start pushes a bare layout to all widgets. It then rebuilds each widget's list
 * adapter through BitoProAppWidgetProvider.updateWidgetListView, reattaches the click intents and
 * asks for fresh list data.
 */
package com.selnenix.bitopronew;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * Started by the repeating alarm from BitoProAppWidgetProvider.setAlarm. Each start rebuilds the
 * list layout and click intents of every widget.
 */
public class AlarmService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        buildUpdate();
        // Stopping with this startId ends the service only if no newer start has arrived in the
        // meantime.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    private void buildUpdate() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.bitopro_appwidget);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(new ComponentName(this, BitoProAppWidgetProvider.class), views);

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra("keep", false);
        // Request code 0 and an equal intent give the same PendingIntent the provider builds, so
        // header and row taps behave as they do after onUpdate.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0 , mainIntent, PendingIntent.FLAG_MUTABLE);

        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, BitoProAppWidgetProvider.class));
        if (ids.length < 1) {
            return;
        }

        // The bare layout above went to every widget, so each one gets its list and clicks back.
        for (int id : ids) {
            RemoteViews rv = BitoProAppWidgetProvider.updateWidgetListView(this, id);

            rv.setOnClickPendingIntent(R.id.widget_header, mainPendingIntent);
            rv.setPendingIntentTemplate(R.id.widget_view, mainPendingIntent);

            appWidgetManager.updateAppWidget(id, rv);
            // This makes the list factory's onDataSetChanged run again for this widget, which
            // fetches prices anew.
            appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widget_view);
        }
    }
}
