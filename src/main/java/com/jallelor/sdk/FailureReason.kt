package com.jallelor.sdk

/** Why the server failed a session, from its feedback code. */
enum class FailureReason(val feedbackCode: String) {
    NOT_ENOUGH_FRAMES("not_enough_frames"),
    NO_FACE("no_face"),
    NOT_LIVE("not_live"),
    UNKNOWN("");

    companion object {
        fun fromFeedbackCode(code: String): FailureReason =
            values().firstOrNull { it.feedbackCode == code } ?: UNKNOWN
    }
}
