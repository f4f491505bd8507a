package com.selnenix.bitopronew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import servers.PriceServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = shadowOf(manager);
        int[] ids = shadow.createWidgets(BitoProAppWidgetProvider.class, R.layout.bitopro_appwidget, 2);
        System.out.println("ids " + ids.length);
        try (PriceServer server = new PriceServer(Paths.get("src/test/resources/prices/three-pairs.json"))) {
            RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(WidgetService.class)
                    .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
            f.onDataSetChanged();
            System.out.println("count " + f.getCount() + " " + server.requests);
            for (int i = 0; i < f.getCount(); i++) {
                RemoteViews rv = f.getViewAt(i);
                View v = rv.apply(app, new FrameLayout(app));
                System.out.println(((TextView) v.findViewById(R.id.widget_item_symbol)).getText() + " "
                        + ((TextView) v.findViewById(R.id.widget_item_volume)).getText() + " "
                        + ((TextView) v.findViewById(R.id.widget_item_trend)).getText());
            }
            System.out.println(server.requests);
        }
    }
}
