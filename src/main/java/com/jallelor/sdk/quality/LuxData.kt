package com.jallelor.sdk.quality

import com.jallelor.sdk.lux.LightingValues

/** One lighting report sent to the server during a GPA scan. */
class LuxData(val values: LightingValues, val timestamp: Long, val eventName: String, val stateMachine: String)
