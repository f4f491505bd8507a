package com.jallelor.sdk.config;

/** Device settings the frame quality reads; the zoom is null when the device gives none. */
public interface SettingsSource {
    Double getZoom();
}
