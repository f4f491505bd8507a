package com.jallelor.sdk.lux

/** The light measured around a lighting check. */
class LightingValues(val lux: Float?, val brightness: Double?)
