package com.jallelor.sdk.cameray

/** A screen orientation, with its clockwise angle. */
enum class Orientation(val angleDegrees: Int) {
    PORTRAIT(0), LANDSCAPE(90), REVERSE_PORTRAIT(180), REVERSE_LANDSCAPE(270);

    val isPortrait: Boolean get() = this == PORTRAIT || this == REVERSE_PORTRAIT
}
