package com.jallelor.sdk.public_;

import android.os.Build;
import com.jallelor.sdk.cameray.CameraConfig;
import com.jallelor.sdk.cameray.CameraOptions;

/** Profiles of the devices the SDK runs on. */
public final class DeviceProfiles {
    private static final DeviceProfiles INSTANCE = new DeviceProfiles();

    private DeviceProfiles() {
    }

    public static DeviceProfiles getInstance() {
        return INSTANCE;
    }

    /** This device: maker, model and device name, filmed with the front camera through Camera2. */
    public SessionInfo getProfile() {
        return new SessionInfo.Builder(Build.MANUFACTURER, Build.MODEL, Build.DEVICE)
                .setCameraOptions(CameraOptions.FRONT)
                .setCameraConfig(CameraConfig.CAMERA2)
                .build();
    }
}
