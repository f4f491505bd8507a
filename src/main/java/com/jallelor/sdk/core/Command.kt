package com.jallelor.sdk.core

import com.jallelor.sdk.config.QualitySettings

/** What the camera tells the lighting check: a frame's exposure, the face scale, a locked run. */
sealed class Command {
    data class Settings(val value: QualitySettings) : Command()
    data class FaceScale(val value: Float) : Command()
    data class Running(val value: Boolean) : Command()
}
