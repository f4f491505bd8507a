package com.jallelor.sdk.pipeline

/** Liveness capture progress: the part done and the part it ends at (both 0-1). */
data class ScanProgress(val current: Double, val final: Double)
