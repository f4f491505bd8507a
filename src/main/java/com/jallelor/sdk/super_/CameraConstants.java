package com.jallelor.sdk.super_;

/** The preview frame size the SDK asks the camera for. */
public final class CameraConstants {
    private CameraConstants() {
    }

    public static int getFrameWidth() {
        return 640;
    }

    public static int getFrameHeight() {
        return 480;
    }
}
