/*
 * Static helpers for null defaults, clamping, posting work to the main thread, single-line Base64
 * text, and the host app's version code and name.
 */
package com.jallelor.sdk.encoder.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

public class PlatformUtils {

    /**
     * Bound to the main looper when the class loads, so runnables posted from any thread run on
     * the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <T> T firstNonNull(T a, T b) {
        return a == null ? b : a;
    }

    /**
     * Returns min when a is below the range and max when a is above it, so 15 in 0..10 gives 10.
     * If min exceeds max, min is returned.
     */
    public static int clampInt(int a, int min, int max) {
        return Math.max(min, Math.min(max, a));
    }

    public static double clampDouble(double a, double min, double max) {
        return Math.max(min, Math.min(max, a));
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String toBase64(byte[] bytes) {
        // NO_WRAP gives a single line with no newline characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup yields an empty string rather than null.
            return "";
        }
    }
}
