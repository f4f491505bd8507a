package com.jallelor.sdk.settings

import com.jallelor.sdk.config.SettingsSource
import com.jallelor.sdk.public_.SessionInfo

/** The device profile's frame settings: its score is the camera zoom the quality check uses. */
internal class FrameSettings(private val deviceProfile: SessionInfo) : SettingsSource {
    override fun getZoom(): Double? = deviceProfile.score
}
