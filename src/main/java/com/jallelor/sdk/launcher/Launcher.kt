package com.jallelor.sdk.launcher

import com.jallelor.sdk.claim.AssuranceType

/** Opens the capture screen for a claim's assurance type. */
interface Launcher {
    fun launchActivity(assuranceType: AssuranceType)
}
