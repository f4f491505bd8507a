package com.jallelor.sdk.encoder.stats

/**
 * Uses the runtime class, so a subclass instance reports its own name.
 */
internal val Any.simpleName: String
    get() = this::class.java.simpleName
