package com.jallelor.sdk.core

/** What the GPA capture screen tells the scanner. */
enum class GpaViewEvent { READY, TAP_TO_START, COUNTDOWN_COMPLETE }
