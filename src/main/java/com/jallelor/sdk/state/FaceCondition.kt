package com.jallelor.sdk.state

/** How the face in a frame stands for the quality check; only READY may start a capture. */
enum class FaceCondition {
    READY, NO_FACE, TOO_BRIGHT, TOO_FAR, TOO_CLOSE;

    /** The name sent with the lux data when the condition changes. */
    val eventName: String get() = name.lowercase()
}
