package com.jallelor.sdk.pipeline

import com.jallelor.sdk.face.FaceEvent
import com.jallelor.sdk.guidance.FacePath

/** The face event the capture screen shows for a liveness path result. */
internal fun fromPath(path: FacePath): FaceEvent = FaceEvent.valueOf(path.name)
