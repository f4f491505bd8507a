package com.jallelor.sdk.effect

/** Base of the renderer's GL effects: the linked shader program, and the per-frame preparation. */
internal abstract class GlEffect {
    var program: Int = 0

    abstract fun onPrepare()
}
