package ixrerex.core;

import com.ixrerex.sdk.enums.IxrerexDataCenter;

import java.util.Locale;

/**
 * The backend's base URL for the session's data center. The URL of each data center is a setting:
 * the system property "ixrerex.backend.eu" (".us", ".sg").
 */
public final class ServerEndpoint {
    private static String baseUrl = "";

    private ServerEndpoint() {
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setDataCenter(IxrerexDataCenter dataCenter) {
        baseUrl = getBaseUrl(dataCenter);
    }

    /** The base URL of the data center's backend, ending in "/". */
    public static String getBaseUrl(IxrerexDataCenter dataCenter) {
        String key = "ixrerex.backend." + dataCenter.name().toLowerCase(Locale.ROOT);
        String url = System.getProperty(key);
        if (url == null) {
            throw new IllegalStateException("No backend URL set for " + dataCenter + " (" + key + ")");
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
