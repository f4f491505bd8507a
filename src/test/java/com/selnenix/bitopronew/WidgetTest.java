/*
 * Runs the home-screen price widget under Robolectric. `place` binds widget ids to the provider
 * and sends the enable and update broadcasts, and tests then read back each widget's view, the
 * pending JobScheduler job and the shadow alarm. Row contents come from the factory that
 * `WidgetService` hands out, and `rows` renders each of its RemoteViews into a real view so text,
 * colour and drawables can be read. Each test starts from a fresh temp copy of the three-pair
 * price file served by PriceServer, which records request paths in `requests`. Tests rewrite that
 * file between `onDataSetChanged` calls to change the body the factory receives.
 */
package com.selnenix.bitopronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import es.antonborri.home_widget.HomeWidgetPlugin;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import servers.PriceServer;

/** The price widget's jobs through the app's manifest, provider, services and the price API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(app, BitoProAppWidgetProvider.class);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Shadow of the same manager, used to bind ids and to read back each widget's inflated view.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private Path priceFile;
    private PriceServer server;

    @Before
    public void serve() throws Exception {
        // A temp copy per test, so writes in one test never reach the resource file or a later
        // test.
        priceFile = Files.createTempFile("prices", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the target, and
        // without it Files.copy would throw FileAlreadyExistsException.
        Files.copy(Paths.get("src/test/resources/prices/three-pairs.json"), priceFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new PriceServer(priceFile);
        // Every update then builds a new view object, which lets the job test detect a refresh by
        // view identity with assertNotSame.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void stop() {
        // Runs after every test, including failed ones, so each `serve` starts its own server.
        server.close();
    }

    /**
     * Binds all ids before any broadcast, so the provider sees them through getAppWidgetIds. One
     * UPDATE then carries every id, and idling the main looper runs the provider's broadcast
     * handling before the caller asserts.
     */
    private void place(int... ids) {
        for (int id : ids) {
            widgets.bindAppWidgetId(id, provider);
        }
        // setComponent makes both broadcasts explicit, so they reach only the widget provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call creates the service through Robolectric's lifecycle and asks it for the factory of
     * one widget id.
     */
    private RemoteViewsService.RemoteViewsFactory factory(int id) {
        return Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /**
     * Inflates every row the factory reports, in order; a count of zero gives an empty list.
     */
    private List<View> rows(RemoteViewsService.RemoteViewsFactory factory) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews rv = factory.getViewAt(i);
            // With this flag, click fill-in intents on the row are treated as a list item's, which
            // the row-click test depends on.
            rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // The FrameLayout only supplies layout parameters; apply inflates the row without
            // adding it to that parent.
            rows.add(rv.apply(app, new FrameLayout(app)));
        }
        return rows;
    }

    /**
     * Throws if the id is missing from the row or is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Compares drawables by the resource id they were created from, since drawable objects differ
     * on each inflation.
     */
    private static int badge(View row) {
        return shadowOf(row.findViewById(R.id.widget_item_trend).getBackground()).getCreatedFromResId();
    }

    @Test
    public void placingWidgetsBindsListsAndSchedulesRefreshUntilTheLastGoes() {
        // Two widgets, yet the checks below expect only one job and one alarm.
        place(1, 2);
        JobInfo job = jobs.getPendingJob(BitoProAppWidgetProvider.ALARM_ID);
        // Both refresh paths use 300000 ms, five minutes: the job's minimum latency and the
        // repeating alarm's interval.
        assertEquals(300000, job.getMinLatencyMillis());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(300000, alarms.peekNextScheduledAlarm().interval);
        for (int id : new int[] {1, 2}) {
            assertNotNull(widgets.getViewFor(id).findViewById(R.id.widget_view));
        }

        // Rebinding every id to another component empties getAppWidgetIds(provider), as when the
        // last widget is removed. DISABLED is sent only after that.
        widgets.setValidWidgetProviderComponentName(true);
        for (int id : manager.getAppWidgetIds(provider)) {
            widgets.bindAppWidgetId(id, new ComponentName(app, "gone"));
        }
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        ShadowLooper.idleMainLooper();
        // After DISABLED, no job may stay pending and no alarm may stay scheduled.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void rowsShowTheUsersPairsFromThePriceApi() {
        // The user id stored under BuildConfig.USER_EMID becomes the path segment of the price
        // request, as the first recorded request shows. commit writes it synchronously, before the
        // fetch.
        HomeWidgetPlugin.Companion.getData(app).edit().putString(BuildConfig.USER_EMID, "4711").commit();
        RemoteViewsService.RemoteViewsFactory factory = factory(1);
        factory.onDataSetChanged();
        assertEquals("/v5/price/list/4711?formatNumber=true", server.requests.get(0));
        List<View> rows = rows(factory);
        // BTC is expected as the first of the three rows.
        assertEquals(3, rows.size());
        View btc = rows.get(0);
        assertEquals("BTC", text(btc, R.id.widget_item_symbol));
        assertEquals("Vol. 25.30M", text(btc, R.id.widget_item_volume));
        assertEquals("2,050,000", text(btc, R.id.widget_item_price));
        assertEquals(" / TWD", text(btc, R.id.widget_item_currency));
        assertEquals("64,000.12 USD", text(btc, R.id.widget_item_usd_price));
        assertEquals("+2.50%", text(btc, R.id.widget_item_trend));
        // The icon is fetched from the same server by lower-case symbol under /app_icon/colorful/
        // and set on the row's ImageView.
        assertTrue(shadowOf(((android.widget.ImageView) btc.findViewById(R.id.widget_item_icon)).getDrawable()) != null);
        assertTrue(server.requests.contains("/app_icon/colorful/btc.png"));
    }

    @Test
    public void signOfTheChangeSetsColourAndBadgeAndBsvIsRenamed() {
        RemoteViewsService.RemoteViewsFactory factory = factory(1);
        factory.onDataSetChanged();
        List<View> rows = rows(factory);
        // Rows 0, 1 and 2 are expected as a rise, a fall and no change. A rise gives buy colour
        // with increase_bg, a fall gives sell with decrease_bg, and zero gives text_subdued with
        // zero_bg.
        int[] colours = {R.color.buy, R.color.sell, R.color.text_subdued};
        int[] badges = {R.drawable.increase_bg, R.drawable.decrease_bg, R.drawable.zero_bg};
        for (int i = 0; i < 3; i++) {
            assertEquals(app.getColor(colours[i]), ((TextView) rows.get(i).findViewById(R.id.widget_item_price)).getCurrentTextColor());
            assertEquals(badges[i], badge(rows.get(i)));
        }
        // BSV appears as the second row's symbol and as the third row's quote currency, so the
        // renaming covers both.
        assertEquals("BSV", text(rows.get(1), R.id.widget_item_symbol));
        assertEquals(" / BSV", text(rows.get(2), R.id.widget_item_currency));
        // A fall keeps its minus sign and two decimals, while zero shows as 0% with no sign and no
        // decimals.
        assertEquals("-1.25%", text(rows.get(1), R.id.widget_item_trend));
        assertEquals("0%", text(rows.get(2), R.id.widget_item_trend));
    }

    @Test
    public void volumeIsScaledToThousandsMillionsAndBillions() {
        // The cast shows the service's factory is a WidgetListProvider.
        WidgetListProvider list = (WidgetListProvider) factory(1);
        // Values below 1000 come back as given, decimals included. Commas are dropped before
        // scaling. For example, 12,345 / 1000 = 12.345, which rounds to two decimals as 12.35K,
        // and 2500000 / 1000000 gives 2.50M. A negative value is returned unchanged, without a
        // suffix.
        assertEquals("999.5", list.volumeScaleHandler("999.5"));
        assertEquals("1.00K", list.volumeScaleHandler("1,000"));
        assertEquals("12.35K", list.volumeScaleHandler("12,345"));
        assertEquals("2.50M", list.volumeScaleHandler("2500000"));
        assertEquals("30.00B", list.volumeScaleHandler("30000000000"));
        assertEquals("-5000", list.volumeScaleHandler("-5000"));
    }

    @Test
    public void aBodyThatIsNotJsonKeepsThePreviousRows() throws Exception {
        RemoteViewsService.RemoteViewsFactory factory = factory(1);
        factory.onDataSetChanged();
        // An HTML body cannot be parsed, and the factory keeps the three rows from the previous
        // fetch.
        Files.write(priceFile, "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        // JSON that parses but holds no price list clears the rows. A parseable body replaces old
        // data, and an unparseable one does not.
        Files.write(priceFile, "{\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());
    }

    @Test
    public void theJobRefreshesEveryWidgetAndSchedulesItself() {
        place(1, 2);
        // With views recreated on each update, a different object for widget 2 afterwards shows
        // the job updated it.
        View before = widgets.getViewFor(2);
        // Cancelling first shows that the job schedules itself again, rather than the pending job
        // surviving from `place`.
        jobs.cancelAll();
        // The job is started with null JobParameters, and this call passes only if the job
        // tolerates them.
        Robolectric.setupService(WidgetJob.class).onStartJob(null);
        ShadowLooper.idleMainLooper();
        assertNotSame(before, widgets.getViewFor(2));
        assertEquals(300000, jobs.getPendingJob(BitoProAppWidgetProvider.ALARM_ID).getMinLatencyMillis());
    }

    @Test
    public void theAlarmRebindsEveryWidget() {
        place(1, 2);
        // Firing the alarm only records a started AlarmService, so the service is then created and
        // its start command run by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        for (int id : new int[] {1, 2}) {
            ListView list = widgets.getViewFor(id).findViewById(R.id.widget_view);
            // The rebind is checked through the list's item click listener, which comes from the
            // row click template.
            assertNotNull("widget " + id + " has its row click template", list.getOnItemClickListener());
        }
    }

    @Test
    public void rowAndHeaderClicksOpenMainActivity() {
        place(1);
        View widget = widgets.getViewFor(1);
        widget.findViewById(R.id.widget_header).performClick();
        Intent header = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), header.getComponent().getClassName());
        // The default is true, so this passes only if the header intent carries keep explicitly
        // set to false.
        assertEquals(false, header.getBooleanExtra("keep", true));
        assertNull(header.getData());

        RemoteViewsService.RemoteViewsFactory factory = factory(1);
        factory.onDataSetChanged();
        List<View> rows = rows(factory);
        ListView list = widget.findViewById(R.id.widget_view);
        // Robolectric does not fill the widget's ListView from the service, so an adapter handing
        // out the rendered rows is set instead.
        list.setAdapter(new SimpleAdapter(app, new ArrayList<>(), 0, null, null) {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return rows.get(position);
            }
        });
        // The list creates its child views only once measured and laid out; before that,
        // getChildAt(1) is null.
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 960);
        // Clicking row 1, the BSV row, must start MainActivity with a trade deep link for
        // BSV_USDT. That link comes from the row's fill-in intent merged into the list's click
        // template.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent row = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), row.getComponent().getClassName());
        assertEquals("bitopronew:///main/trade?pair=BSV_USDT", String.valueOf(row.getData()));
        // MainActivity built from that intent must end setup with a Flutter engine.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, row).setup().get().getFlutterEngine());
    }
}
