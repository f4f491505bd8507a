/*
 * Supplies the rows of one widget's price list. onDataSetChanged downloads the pairs and maps each
 * to a display-ready ListItem, replacing the list; getCount and getViewAt then read that list.
 * getViewAt also waits for the coin icon and sets a per-row intent that fills in the widget's
 * click template. Text color, trend sign and badge all follow the sign of the 24h change.
 */
package com.selnenix.bitopronew;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import es.antonborri.home_widget.HomeWidgetPlugin;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WidgetListProvider implements RemoteViewsService.RemoteViewsFactory {
    private static final String APP_SCHEME = "bitopronew";
    private static final String LATEST_PRICE_API = BuildConfig.LATEST_PRICE_API;
    private static final String WIDGET_SHARED_GROUP = "group.com.selnenix.bitopronew.widget";
    private static final String KEY_USER_EMID = "USER_EMID";

    /**
     * Symbol the API sends that is shown, linked and looked up for its icon as BSV instead.
     */
    private final String BSV_ORI_KEY = "BCHSV";
    private final String BSV_NEW_KEY = "BSV";

    /**
     * Raw list holding only ListItem entries; it is written by onDataSetChanged and cast back in
     * getViewAt.
     */
    private final ArrayList listItemList = new ArrayList<>();

    private Context context;
    private int appWidgetId;

    public WidgetListProvider(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /**
     * Turns API strings into display text. Commas are removed before the change is parsed, and
     * change24h keeps only its sign as -1, 0 or 1. For example, "1.25" gives 1 and trend "+1.25%",
     * while "-0.80" gives -1 and trend "-0.80%", because the minus is already in the text. A null
     * field, or a change that is not a number once commas are removed, throws.
     */
    protected ListItem convertToListItem(Favorite fav) {
        ListItem item = new ListItem();
        item.base   = fav.base.equals(BSV_ORI_KEY) ? BSV_NEW_KEY : fav.base;
        item.price  = fav.price.pair;
        item.quote  = fav.quote.equals(BSV_ORI_KEY) ? BSV_NEW_KEY : fav.quote;
        item.usdPrice = fav.price.usd + " USD";
        item.volume = volumeScaleHandler(fav.volume24h.twd);
        BigDecimal change24hDec = new BigDecimal(fav.change24h.replaceAll(",", ""));
        item.change24h = change24hDec.compareTo(BigDecimal.ZERO);
        item.trend  = (item.change24h > 0 ? "+" : "") + fav.change24h + "%";
        return item;
    }

    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and ids hold until the next onDataSetChanged replaces
        // the list.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.list_item);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.list_item);

        ListItem item = (ListItem) listItemList.get(position);

        // Calling execute and then get makes this call wait until the icon is read from the cache
        // file or downloaded. If the wait fails, the icon is not set.
        AsyncTask<Context, Void, Bitmap> iconLoader = new WidgetIconLoader(item.base);
        iconLoader.execute(context);
        try {
            Bitmap icon = iconLoader.get();
            rv.setImageViewBitmap(R.id.widget_item_icon, icon);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        rv.setTextViewText(R.id.widget_item_symbol, item.base);

        rv.setTextViewText(R.id.widget_item_volume, "Vol. " + item.volume);

        rv.setTextViewText(R.id.widget_item_price, item.price);
        rv.setTextViewText(R.id.widget_item_currency, " / " + item.quote);
        rv.setTextColor(R.id.widget_item_price, ContextCompat.getColor(context, item.change24h > 0 ? R.color.buy
                : item.change24h < 0 ? R.color.sell : R.color.text_subdued));

        rv.setTextViewText(R.id.widget_item_usd_price, item.usdPrice);

        rv.setTextViewText(R.id.widget_item_trend, item.trend);
        rv.setInt(R.id.widget_item_trend, "setBackgroundResource",
                item.change24h > 0 ? R.drawable.increase_bg : item.change24h < 0 ? R.drawable.decrease_bg : R.drawable.zero_bg);

        {
            // Row data for the tap: base BTC with quote TWD gives pair=BTC_TWD on the main/trade
            // path of APP_SCHEME. This intent is merged into the mutable template PendingIntent
            // the provider set on the list.
            String pair = item.base + "_" + item.quote;
            Uri uri = Uri.parse(APP_SCHEME + ":///main/trade?pair=" + pair);
            final Intent fillInIntent = new Intent(Intent.ACTION_VIEW, uri);
            rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
        }

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single list_item layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // No need for extra initialize
    }

    @Override
    public void onDataSetChanged() {
        try {
            // Value stored under USER_EMID in the home_widget plugin's data, or "0" when absent;
            // it becomes the last path segment of the price request.
            String emid = HomeWidgetPlugin.Companion.getData(context).getString(KEY_USER_EMID, "0");
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(LATEST_PRICE_API + "/" + emid + "?formatNumber=true")
                    .build();
            // Runs synchronously, which this callback allows because the framework calls it off
            // the main thread.
            String json = client.newCall(request).execute().body().string();
            ObjectMapper objectMapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            TypeReference<APIResponse> typeRef = new TypeReference<APIResponse>() {};
            APIResponse apiResponse = objectMapper.readValue(json, typeRef);

            List<Favorite> listData = apiResponse.getPairs();

            // Cleared only after a successful fetch and parse, so an I/O error keeps the previous
            // rows. A response without pairs leaves the list empty.
            listItemList.clear();
            if (listData != null) {
                for (Favorite fav : listData) {
                    ListItem item = convertToListItem(fav);
                    listItemList.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // No need for explicit destroy
    }

    /**
     * Shortens a comma-formatted volume with K, M or B. The tier comes from the whole part of
     * volume / 10. Below 100 (a volume under 1000) the number is kept; below 100000 it is divided
     * by 1000, below 100000000 by 1000000, and otherwise by 1000000000, each to two decimals
     * rounded half up. For example, "1,234,567.8" gives scale 123456 and 1.23M, while "950" stays
     * 950.
     */
    protected String volumeScaleHandler(String volume) {
        String rVal;
        BigDecimal volumeDec = new BigDecimal(volume.replaceAll(",", ""));
        long scale = volumeDec.divideToIntegralValue(new BigDecimal(10)).longValue();
        if (scale >= 0 && scale < 100) {
            // no adjustment
            rVal = volumeDec.toString();
        } else if (scale >= 100 && scale < 100000) {
            rVal = volumeDec.divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP).toString()
                    .concat("K");
        } else if (scale >= 100000 && scale < 100000000) {
            rVal = volumeDec.divide(new BigDecimal(1000000), 2, RoundingMode.HALF_UP).toString()
                    .concat("M");
        } else if (scale >= 100000000) {
            rVal = volumeDec.divide(new BigDecimal(1000000000), 2, RoundingMode.HALF_UP).toString()
                    .concat("B");
        } else {
            rVal = volumeDec.toString();
        }
        return rVal;
    }

    /**
     * One amount as three strings under the keys pair, usd and twd. convertToListItem reads pair
     * and usd from price and twd from volume24h.
     */
    static class AmountDiversity {
        @JsonProperty("pair")
        private String pair;

        @JsonProperty("usd")
        private String usd;

        @JsonProperty("twd")
        private String twd;

        public String getPair() {
            return pair;
        }

        public String getTwd() {
            return twd;
        }

        public String getUsd() {
            return usd;
        }

        public void setPair(String pair) {
            this.pair = pair;
        }

        public void setTwd(String twd) {
            this.twd = twd;
        }

        public void setUsd(String usd) {
            this.usd = usd;
        }
    }

    /**
     * One pair from the response, with Jackson mapping the keys named in the annotations.
     */
    static class Favorite {

        @JsonProperty("base")
        private String base;

        @JsonProperty("quote")
        private String quote;

        @JsonProperty("isUp")
        private Short isUp;

        @JsonProperty("change24h")
        private String change24h;

        @JsonProperty("price")
        private AmountDiversity price;

        @JsonProperty("volume24h")
        private AmountDiversity volume24h;

        public String getBase() {
            return base;
        }

        public String getChange24h() {
            return change24h;
        }

        public Short getIsUp() {
            return isUp;
        }

        public AmountDiversity getPrice() {
            return price;
        }

        public String getQuote() {
            return quote;
        }

        public AmountDiversity getVolume24h() {
            return volume24h;
        }

        public void setBase(String base) {
            this.base = base;
        }

        public void setChange24h(String change24h) {
            this.change24h = change24h;
        }

        public void setIsUp(Short isUp) {
            this.isUp = isUp;
        }

        public void setPrice(AmountDiversity price) {
            this.price = price;
        }

        public void setQuote(String quote) {
            this.quote = quote;
        }

        public void setVolume24h(AmountDiversity volume24h) {
            this.volume24h = volume24h;
        }
    }

    /**
     * Display-ready row built by convertToListItem, where change24h holds only the sign: -1, 0 or
     * 1.
     */
    protected static class ListItem {
        public String base;
        public String price;
        public String quote;
        public String usdPrice;
        public String volume;
        public String trend;
        public int change24h;
    }

    /**
     * Top-level response. An absent pairs key leaves pairs null, which onDataSetChanged treats as
     * no rows.
     */
    static class APIResponse {
        @JsonProperty("message")
        private String message;

        @JsonProperty("pairs")
        private List<Favorite> pairs;

        public String getMessage() {
            return message;
        }

        public List<Favorite> getPairs() {
            return pairs;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setPairs(List<Favorite> pairs) {
            this.pairs = pairs;
        }
    }
}
