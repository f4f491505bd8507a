/*
 * Loads a coin icon off the main thread. It reads the icon from a file in the app's private
 * storage when one is present; otherwise it downloads the icon and saves a copy there. The file
 * name is the lower-cased base symbol plus .png, so base BTC reads or writes btc.png. A failed
 * read or download yields null.
 */
package com.selnenix.bitopronew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WidgetIconLoader extends AsyncTask<Context, Void, Bitmap> {
    private static final String ICON_URL_BASE = "https://icons.exchange.example/app_icon/colorful/";
    private static final String ICON_SUFFIX = ".png";

    /**
     * Lower-cased symbol, so the constructor needs a non-null base.
     */
    private String mBase;

    @Override
    protected Bitmap doInBackground(Context... contexts) {
        Context context = contexts[0];
        Bitmap bitmap = null;
        try {
            File cacheFile = context.getFileStreamPath(mBase + ICON_SUFFIX);
            if (cacheFile != null && cacheFile.exists()) {
                try (InputStream in = context.openFileInput(mBase + ICON_SUFFIX)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                String url = ICON_URL_BASE + mBase + ICON_SUFFIX;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // Data that isn't an image decodes to null; nothing is cached then.
                if (bitmap != null) {
                    storeCachedIcon(context, bitmap);
                }
            }
        } catch (IOException e) {
            // An I/O failure is only logged, and null is returned.
            e.printStackTrace();
        }

        return bitmap;
    }

    public WidgetIconLoader(String base) {
        mBase = base.toLowerCase();
    }

    protected
    void storeCachedIcon(Context context, Bitmap bitmap) {
        try {
            File cacheFile = context.getFileStreamPath(mBase + ICON_SUFFIX);
            // An existing cache file is kept, so the first stored copy of each icon is not
            // overwritten by this method.
            if (cacheFile != null && cacheFile.exists()) {
                return;
            }
            FileOutputStream fs = context.openFileOutput(mBase + ICON_SUFFIX, Context.MODE_PRIVATE);
            try (BufferedOutputStream bos = new BufferedOutputStream(fs)) {
                // PNG is lossless, so the quality argument 90 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
                bos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
