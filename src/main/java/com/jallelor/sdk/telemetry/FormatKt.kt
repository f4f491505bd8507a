package com.jallelor.sdk.telemetry

import com.jallelor.sdk.core.exception.JalleLorException

/** Extensions to extract a human-readable description from various objects. */

internal fun JalleLorException.describeException(): String =
    "Exception: ${this::class.java.simpleName} $reason"

/**
 * Two decimals in the default locale; 0.456 gives "0.46", and some locales use a comma.
 */
internal fun formatPercent(percent: Double): String =
    "%.2f".format(percent)
