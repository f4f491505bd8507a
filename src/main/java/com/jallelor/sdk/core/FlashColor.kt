package com.jallelor.sdk.core

/** One GPA flash: its colour, the sequence done so far (0-1) and how long it shows. */
data class FlashColor(val color: Int, val progress: Float, val durationMillis: Long)
