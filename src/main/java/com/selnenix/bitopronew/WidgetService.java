package com.selnenix.bitopronew;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives each widget its own WidgetListProvider; the widget id travels in the intent and is read
 * there.
 */
public class WidgetService extends RemoteViewsService {

    /**
     * to provide a RemoteView List items.
     *
     * @param intent the intent to start the service.
     * @return list view factory for list widget
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        return new WidgetListProvider(getApplicationContext(), intent);
    }
}
