/*
 * Builds a new JSON object describing the device. It holds a fixed platform name and SDK version
 * string, plus the manufacturer, model, OS release and build display string from Build, and the
 * kernel version from the os.version system property.
 */
package ixrerex.core;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

// Define the DeviceInfo class to build JSON information about the device.
public class DeviceInfo {

    public static JSONObject buildDeviceInfo() throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("sdk-platform", "Android");
        deviceInfo.put("sdk-version", "4.7.1 (10)");
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("software-version", Build.VERSION.RELEASE);
        deviceInfo.put("software-build-number", Build.DISPLAY);
        deviceInfo.put("kernel-version", System.getProperty("os.version"));

        return deviceInfo;
    }
}
