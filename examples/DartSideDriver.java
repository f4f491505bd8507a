// Plays the host's part for the README's start command (examples/run <script>): under Robolectric it
// launches the app's MainActivity (the Flutter engine stand-in registers the app's plugins), plays the
// Dart side on the engine's messenger and the launcher for the home-screen widget, and prints every reply.
//
// Script commands, one a line (# starts a comment; file paths are relative to the script):
//   launch                              start MainActivity
//   method <channel> <method> [json]    Dart calls a method channel (standard codec); prints the reply
//   listen <channel> [json]             Dart listens to an event channel; its events are printed
//   send <channel> [json]               Dart sends a message on a basic message channel (standard codec)
//   prices <file.json>                  the price API stand-in serves this file
//   widgets <n>                         the launcher places n price widgets
//   rows                                the launcher shows each widget's rows
//   job | alarm                         the widget job runs | the widget alarm fires
//   click <widget> <row>                the user taps a row (row -1: the header)
//   remove <widget>...                  the launcher removes these widgets (the provider is told of each,
//                                       and disabled after the last); prints the jobs and alarms left
//   card new | plain | off | lose <n>   the NFC reader holds a new wallet card (stubs/nfccard), a tag
//                                       without IsoDep, nothing; or the card goes after n more APDUs
//   nfc on | off                        the user turns NFC on or off (after device-nfc)
//   rpc <channel> <json>                Dart calls the channel with this JSON-RPC text (string argument),
//                                       the tag on the reader is tapped once reader mode is on; ${name}
//                                       stands for a string or number field of an earlier JSON-RPC
//                                       result, or the card's CA key (${ca})
//   identity-backend <token>...         the identity SDK's backend stand-in starts, taking these tokens
//   until <text>                        waits (up to 20 s) for a new event that holds the text
//   webview <channel>                   the app's web view opens the last event's baseUrl and hands the
//                                       deep link it is sent to on to <channel>'s "consume"
//   device-nfc, camera, rotate, locales, handle, resolve, nfc-*: see FlutterBitsHost.java
//   nfc-enabled, csca, passport, no-passport, cdn, camera-sees, consents, help-animation: see IdentityCaptureHost.java
//   liveness-*: see LivenessHost.kt; screen: see LivenessScreenHost.java
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selnenix.bitopronew.AlarmService;
import com.selnenix.bitopronew.BitoProAppWidgetProvider;
import com.selnenix.bitopronew.MainActivity;
import com.selnenix.bitopronew.R;
import com.selnenix.bitopronew.WidgetJob;
import com.selnenix.bitopronew.WidgetService;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import nfccard.WalletCardApplet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import servers.IdentityServer;
import servers.PriceServer;

/**
 * Runs the script one line at a time and drains the main looper after each line. Commands share
 * state through the fields, so order matters: method, rpc, listen and send use the engine's
 * executor, which is set only by launch. card lose acts on the card made by an earlier card new.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every widget id is bound to this component, and every widget broadcast is addressed to it.
     */
    private final ComponentName provider = new ComponentName(app, BitoProAppWidgetProvider.class);
    /**
     * Holds the last view seen for each widget id. refreshed compares the current view with this
     * one by identity to tell which widgets were rebuilt.
     */
    private final Map<Integer, View> shownViews = new LinkedHashMap<>();
    /**
     * Directory of the script. The prices file and the file arguments passed to the other hosts
     * are resolved against it.
     */
    private Path base;
    private Activity activity;
    private DartExecutor dart;
    private PriceServer prices;
    private WalletCardApplet card;
    /**
     * The tag that rpc taps when a request starts a scan; null means the reader holds nothing.
     */
    private Tag onReader;
    /**
     * Values for ${name} in rpc requests, filled from the string and number fields of each
     * JSON-RPC result and from "ca". A later result overwrites a field of the same name.
     */
    private final Map<String, Object> vars = new LinkedHashMap<>();
    private IdentityServer identity;
    /**
     * Each event-channel message as printed text. A copy-on-write list lets until take sublists
     * and webview stream it while the handler keeps appending.
     */
    private final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Number of events already matched by until, so the next until only looks at newer events.
     */
    private int eventsSeen;

    @Test
    public void run() throws Exception {
        // The script path comes from the "script" system property.
        Path script = Paths.get(System.getProperty("script"));
        base = script.toAbsolutePath().getParent();
        try {
            for (String line : Files.readAllLines(script)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                // The line is split into at most four words, so the method JSON in the fourth word
                // keeps its spaces. Commands with other layouts split the line again with their
                // own limit.
                String[] w = line.split("\\s+", 4);
                command(w, line);
                // Main-thread work posted by the command is run before the next line is read.
                idle();
            }
        } finally {
            if (prices != null) {
                prices.close();
            }
            if (identity != null) {
                identity.close();
            }
        }
    }

    private void command(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "launch":
                // setup takes the activity through create, start and resume. Its engine's
                // DartExecutor is then used for every channel command.
                activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                dart = ((MainActivity) activity).getFlutterEngine().getDartExecutor();
                System.out.println("  started " + activity.getClass().getSimpleName());
                break;
            case "method": {
                // The JSON is everything after the method name and defaults to "null", which gives
                // a null argument. For example, "method c m {\"a\": 1}" sends method m with the
                // map {a=1}.
                String json = line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : "null";
                CountDownLatch done = new CountDownLatch(1);
                dart.sendFromDart(w[1], StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(w[2], json(json))), reply -> {
                    System.out.println("  reply " + envelope(reply));
                    done.countDown();
                });
                // await pumps the main looper until the reply callback counts the latch down.
                await(done);
                break;
            }
            case "card":
            case "nfc": {
                ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
                if (w[0].equals("nfc")) {
                    // nfc on/off only switches the adapter; the tag on the reader stays.
                    nfc.setEnabled(w[1].equals("on"));
                } else if (w[1].equals("new")) {
                    // A new card also turns NFC on, and its tag becomes the one rpc taps.
                    nfc.setEnabled(true);
                    card = new WalletCardApplet();
                    onReader = card.tag();
                    // Lets an rpc request name the card's CA key as ${ca}.
                    vars.put("ca", WalletCardApplet.CA_PUBLIC_KEY);
                } else if (w[1].equals("lose")) {
                    // Works only after card new has set card.
                    card.loseAfter(Integer.parseInt(w[2]));
                } else {
                    // plain gives a mock tag whose only tech id is 1, so it has no IsoDep. Any
                    // other word, such as off, empties the reader.
                    onReader = w[1].equals("plain") ? Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {1}, new Bundle[] {new Bundle()}, 0L) : null;
                }
                System.out.println("  reader holds " + (onReader == null ? "nothing" : java.util.Arrays.toString(onReader.getTechList())) + "; NFC " + (NfcAdapter.getDefaultAdapter(app).isEnabled() ? "on" : "off"));
                break;
            }
            case "rpc": {
                // The request text is everything after the channel, using a split limit of 3. With
                // vars {session=42}, "{\"s\":\"${session}\"}" becomes "{\"s\":\"42\"}". A name not
                // in vars becomes "null".
                Matcher names = Pattern.compile("\\$\\{(\\w+)}").matcher(w.length > 2 ? line.split("\\s+", 3)[2] : "");
                StringBuilder request = new StringBuilder();
                while (names.find()) {
                    // quoteReplacement keeps a $ or \ in a value literal instead of letting it act
                    // as a group reference.
                    names.appendReplacement(request, Matcher.quoteReplacement(String.valueOf(vars.get(names.group(1)))));
                }
                names.appendTail(request);
                ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
                // The reader callback is recorded before the call. If a different callback is set
                // afterwards, this request is the one that turned on reader mode.
                Object scan = ReflectionHelpers.getField(nfc, "readerCallback");
                CountDownLatch done = new CountDownLatch(1);
                // The JSON-RPC text is sent as the single string argument of method "call".
                dart.sendFromDart(w[1], StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("call", request.toString())), reply -> {
                    System.out.println("  reply " + envelope(reply));
                    try {
                        // The reply is rewound because envelope has already read it. The success
                        // value is itself JSON text, and its "result" object supplies the
                        // variables.
                        Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) json((String) StandardMethodCodec.INSTANCE.decodeEnvelope((ByteBuffer) reply.rewind()))).get("result");
                        result.forEach((key, value) -> {
                            // Only string and number fields are kept; nested objects, lists,
                            // booleans and nulls are skipped.
                            if (value instanceof String || value instanceof Number) {
                                vars.put((String) key, value);
                            }
                        });
                    } catch (Exception e) {
                        // an error answer or a result without fields keeps the earlier values
                    }
                    done.countDown();
                });
                // the user taps the card when this request has started a scan
                if (onReader != null && nfc.isInReaderMode() && ReflectionHelpers.getField(nfc, "readerCallback") != scan) {
                    // The check runs once, right after sendFromDart returns. A scan that starts
                    // only in later looper tasks gets no tap.
                    nfc.dispatchTagDiscovered(onReader);
                }
                await(done);
                break;
            }
            case "listen": {
                // The argument JSON follows the channel (split limit 3) and defaults to "null".
                String json = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "null";
                // The handler is set before listen is sent, so events produced while answering
                // listen are captured. Events get no reply.
                dart.setDartMessageHandler(w[1], (message, reply) -> {
                    events.add(envelope(message));
                    System.out.println("  event " + events.get(events.size() - 1));
                });
                // This call is not awaited; the listen reply prints whenever it arrives.
                dart.sendFromDart(w[1], StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", json(json))),
                        reply -> System.out.println("  listening " + envelope(reply)));
                break;
            }
            case "send": {
                String json = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "null";
                CountDownLatch done = new CountDownLatch(1);
                // A basic message channel uses the message codec, not the method codec, so the
                // reply is a bare value rather than an envelope. A null reply prints as null.
                dart.sendFromDart(w[1], StandardMessageCodec.INSTANCE.encodeMessage(json(json)), reply -> {
                    System.out.println("  reply " + (reply == null ? null : show(StandardMessageCodec.INSTANCE.decodeMessage(reply))));
                    done.countDown();
                });
                await(done);
                break;
            }
            case "prices":
                // A second prices command replaces the running server. The file is resolved
                // against the script's directory.
                if (prices != null) {
                    prices.close();
                }
                prices = new PriceServer(base.resolve(w[1]));
                System.out.println("  price API serves " + w[1]);
                break;
            case "widgets": {
                AppWidgetManager manager = AppWidgetManager.getInstance(app);
                // Every update builds a new View, which refreshed detects by identity.
                shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
                int[] ids = new int[Integer.parseInt(w[1])];
                for (int i = 0; i < ids.length; i++) {
                    // Widget ids run from 1 to n; for example, "widgets 3" binds ids [1, 2, 3].
                    ids[i] = i + 1;
                    shadowOf(manager).bindAppWidgetId(ids[i], provider);
                }
                // ENABLED goes before UPDATE, in the order the system sends them for the first
                // widget.
                app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
                app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
                // Runs the receivers and whatever they post, so the job and alarm counts printed
                // next include what they scheduled.
                ShadowLooper.idleMainLooper();
                JobScheduler jobs = app.getSystemService(JobScheduler.class);
                System.out.println("  placed widgets " + java.util.Arrays.toString(manager.getAppWidgetIds(provider))
                        + "; job " + (jobs.getAllPendingJobs().isEmpty() ? "none" : jobs.getAllPendingJobs().get(0).getId())
                        + "; alarms " + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
                refreshed();
                break;
            }
            case "rows":
                for (int id : AppWidgetManager.getInstance(app).getAppWidgetIds(provider)) {
                    rows(id);
                }
                break;
            case "job": {
                JobScheduler jobs = app.getSystemService(JobScheduler.class);
                // Needs a pending job whose id is the provider's ALARM_ID.
                System.out.println("  pending job " + jobs.getPendingJob(BitoProAppWidgetProvider.ALARM_ID).getId() + " runs");
                // onStartJob is called directly with null parameters. Its return value is printed
                // as whether the job keeps running.
                boolean more = Robolectric.setupService(WidgetJob.class).onStartJob(null);
                ShadowLooper.idleMainLooper();
                // The next job is reported as true when a job with ALARM_ID is pending after the
                // run.
                System.out.println("  job returned " + more + "; next job " + (jobs.getPendingJob(BitoProAppWidgetProvider.ALARM_ID) != null));
                refreshed();
                break;
            }
            case "alarm": {
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                // Fires the earliest scheduled alarm. Its intent only records a started service,
                // so AlarmService is then built from that intent and its start command is run by
                // hand.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                Intent started = shadowOf(app).getNextStartedService();
                System.out.println("  alarm started " + started.getComponent().getShortClassName());
                Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
                refreshed();
                break;
            }
            case "click": {
                int id = Integer.parseInt(w[1]);
                int row = Integer.parseInt(w[2]);
                View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
                // A negative row taps the header view instead of a list row.
                if (row < 0) {
                    view.findViewById(R.id.widget_header).performClick();
                } else {
                    ListView list = view.findViewById(R.id.widget_view);
                    // The widget's ListView holds no rows as shown, so the factory's rows are put
                    // into it through RowAdapter. Laying it out at 480x960 creates the children
                    // that getChildAt returns.
                    List<View> rows = rowViews(id);
                    list.setAdapter(new RowAdapter(rows));
                    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
                    view.layout(0, 0, 480, 960);
                    // The row index is passed as both position and id, matching
                    // RowAdapter.getItemId.
                    list.performItemClick(list.getChildAt(row), row, row);
                }
                // Prints the intent the tap started: component, data, the "keep" extra (true when
                // absent) and the flags in hex.
                Intent opened = shadowOf(app).getNextStartedActivity();
                System.out.println("  opened " + opened.getComponent().getShortClassName() + " data=" + opened.getData()
                        + " keep=" + opened.getBooleanExtra("keep", true) + " flags=0x" + Integer.toHexString(opened.getFlags()));
                break;
            }
            case "remove": {
                AppWidgetManager manager = AppWidgetManager.getInstance(app);
                JobScheduler jobs = app.getSystemService(JobScheduler.class);
                // Each id after the command word is removed in turn, and a line is printed for
                // each.
                for (String id : line.split("\\s+", 2)[1].split("\\s+")) {
                    // as the system does when the launcher deletes a widget id
                    ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(manager), "widgetInfos").remove(Integer.valueOf(id));
                    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {Integer.parseInt(id)}));
                    // DISABLED follows only the last DELETED. For example, "remove 1 2" on widgets
                    // [1, 2] sends DELETED 1, DELETED 2, then DISABLED.
                    if (manager.getAppWidgetIds(provider).length == 0) {
                        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
                    }
                    ShadowLooper.idleMainLooper();
                    System.out.println("  removed widget " + id + "; widgets left " + java.util.Arrays.toString(manager.getAppWidgetIds(provider))
                            + "; jobs " + jobs.getAllPendingJobs().stream().map(job -> job.getId()).collect(java.util.stream.Collectors.toList())
                            + "; alarms " + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
                }
                break;
            }
            case "identity-backend":
                // The tokens are the words after the command, kept as a set, so duplicates
                // collapse.
                identity = new IdentityServer(new java.util.HashSet<>(java.util.Arrays.asList(line.split("\\s+")).subList(1, line.split("\\s+").length)));
                for (String dataCenter : new String[] {"eu", "us", "sg"}) {
                    System.setProperty("ixrerex.backend." + dataCenter, identity.baseUrl());
                }
                System.out.println("  identity backend at " + identity.baseUrl());
                break;
            case "until": {
                // Waits by wall clock. If no event matches within 20 s, the command just ends,
                // printing nothing and leaving eventsSeen as it was.
                long end = System.currentTimeMillis() + 20_000;
                while (System.currentTimeMillis() < end) {
                    // Finds the first unseen event that holds the text. orElse(null) makes indexOf
                    // return -1 when nothing matches, since envelope never stores null. The index
                    // is relative to the sublist: with eventsSeen 2 and a match at event 3, found
                    // is 1 and eventsSeen becomes 4.
                    int found = events.subList(eventsSeen, events.size()).indexOf(events.subList(eventsSeen, events.size()).stream()
                            .filter(e -> e.contains(w[1])).findFirst().orElse(null));
                    if (found >= 0) {
                        eventsSeen += found + 1;
                        break;
                    }
                    // Running main-looper tasks and sleeping between passes gives pending work the
                    // chance to deliver events.
                    idle();
                    Thread.sleep(20);
                }
                break;
            }
            case "webview": {
                // Uses the most recent event that has a baseUrl, and throws if there is none.
                String shown = events.stream().filter(e -> e.contains("baseUrl=")).reduce((a, b) -> b).orElseThrow();
                // The URL ends at a comma, closing brace or whitespace, as in a map printed like
                // {baseUrl=..., ...}.
                java.util.regex.Matcher url = java.util.regex.Pattern.compile("baseUrl=([^,}\\s]+)").matcher(shown);
                url.find();
                java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url.group(1)).openConnection();
                // Redirects are not followed, so the Location header, which is the deep link, is
                // read instead of fetched.
                page.setInstanceFollowRedirects(false);
                String deepLink = page.getHeaderField("Location");
                System.out.println("  web view opened " + url.group(1) + " -> " + page.getResponseCode() + " " + deepLink);
                // Reuses the method command to send consume with the argument {"uri": deepLink}.
                command(new String[] {"method", w[1], "consume"}, "method " + w[1] + " consume {\"uri\":\"" + deepLink + "\"}");
                break;
            }
            default:
                // The hosts are tried in order, and the first one that accepts the line handles
                // it. If none accepts it, the exception ends the script.
                if (!FlutterBitsHost.command(line, activity, dart) && !IdentityCaptureHost.command(line, base, activity)
                        && !LivenessHost.command(line, base.toFile(), activity, dart) && !LivenessScreenHost.command(line)) {
                    throw new IllegalArgumentException("unknown command: " + w[0]);
                }
        }
    }

    /** Widgets whose view was rebuilt since last shown get their list read again, as the launcher does. */
    private void refreshed() {
        // Only price requests made while this method reads the rows are reported.
        int before = prices == null ? 0 : prices.requests.size();
        for (int id : AppWidgetManager.getInstance(app).getAppWidgetIds(provider)) {
            View now = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
            // On the first call the map is empty, so every widget counts as refreshed.
            if (now != shownViews.get(id)) {
                shownViews.put(id, now);
                System.out.println("  widget " + id + " refreshed");
                rows(id);
            }
        }
        if (prices != null && prices.requests.size() > before) {
            System.out.println("  price API asked for " + prices.requests.get(prices.requests.size() - 1));
        }
    }

    private void rows(int id) {
        for (View row : rowViews(id)) {
            // Prints one line per row: symbol, volume, price with currency and its colour, USD
            // price, trend and its badge. It ends with the data of the intent a tap on the row
            // would launch, taken from the RemoteResponse stored in the row's fill-in tag.
            System.out.println("  widget " + id + " | " + text(row, R.id.widget_item_symbol) + " | "
                    + text(row, R.id.widget_item_volume) + " | " + text(row, R.id.widget_item_price)
                    + text(row, R.id.widget_item_currency) + " (" + colour(((TextView) row.findViewById(R.id.widget_item_price)).getCurrentTextColor())
                    + ") | " + text(row, R.id.widget_item_usd_price) + " | " + text(row, R.id.widget_item_trend)
                    + " [" + badge(row.findViewById(R.id.widget_item_trend)) + "] -> "
                    + ((RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(row).first.getData());
        }
    }

    private List<View> rowViews(int id) {
        // Each call makes a new factory, and onDataSetChanged loads its data before getCount is
        // read, as the launcher does.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // as the launcher's adapter marks the rows it applies
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // Each row is inflated against a throwaway FrameLayout parent.
            rows.add(row.apply(app, new FrameLayout(app)));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String colour(int color) {
        // Names the colour when it equals one of the three app colours; otherwise it is printed as
        // #AARRGGBB, for example 0xFF00FF00 gives "#FF00FF00".
        for (int res : new int[] {R.color.buy, R.color.sell, R.color.text_subdued}) {
            if (app.getColor(res) == color) {
                return app.getResources().getResourceEntryName(res);
            }
        }
        return String.format("#%08X", color);
    }

    private String badge(View view) {
        // Names the resource the background drawable was created from, or "none" when there is no
        // background or no resource id.
        int res = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        return res == 0 ? "none" : app.getResources().getResourceEntryName(res);
    }

    private Object json(String text) throws Exception {
        // Parses into maps, lists, strings, numbers and booleans; the text "null" gives null.
        return new ObjectMapper().readValue(text, Object.class);
    }

    private static String envelope(ByteBuffer reply) {
        // A null reply means nothing handled the channel.
        if (reply == null) {
            return "(not implemented)";
        }
        try {
            return show(StandardMethodCodec.INSTANCE.decodeEnvelope(reply));
        } catch (FlutterException e) {
            // An error envelope throws when decoded, and it is printed with its code, message and
            // any details.
            return "error " + e.code + ": " + e.getMessage() + (e.details == null ? "" : " " + show(e.details));
        }
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                // Byte arrays print as lowercase hex, so {0x0a, 0xff} gives "0aff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Runs the main looper's due tasks. An animation's frames move the clock on by themselves, so while an
     * animation loops (the NFC help animation) the looper is never idle: it is left after 100 ms of such frames.
     */
    static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The 100 ms bound is measured in SystemClock uptime, not wall time.
        long end = SystemClock.uptimeMillis() + 100;
        while (!main.isIdle() && SystemClock.uptimeMillis() < end) {
            main.runOneTask();
        }
    }

    private static void await(CountDownLatch done) throws InterruptedException {
        // Main-looper tasks run between 20 ms waits, because the reply may need them. After 60 s
        // the script prints "(no reply)" and goes on.
        long end = System.currentTimeMillis() + 60_000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            idle();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        if (done.getCount() > 0) {
            System.out.println("  (no reply)");
        }
    }

    /**
     * Hands back views that are already built. convertView is ignored, so each position always
     * gets its own view.
     */
    private static final class RowAdapter extends BaseAdapter {
        private final List<View> rows;

        RowAdapter(List<View> rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rows.get(position);
        }
    }
}
