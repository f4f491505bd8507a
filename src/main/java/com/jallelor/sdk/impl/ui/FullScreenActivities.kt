package com.jallelor.sdk.impl.ui

/** The capture screen locked to each orientation (see the manifest). */
internal class FullPortraitActivity : FullScreenActivity()

internal class FullLandscapeActivity : FullScreenActivity()

internal class FullReversePortraitActivity : FullScreenActivity()

internal class FullReverseLandscapeActivity : FullScreenActivity()
