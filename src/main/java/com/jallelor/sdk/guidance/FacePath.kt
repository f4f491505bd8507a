package com.jallelor.sdk.guidance

/** Where the face stands on the liveness path in a frame. */
enum class FacePath { FACE_PATH, NO_FACE_PATH, TOO_FAR_FACE_PATH, TOO_CLOSE_FACE_PATH, END_FACE_PATH }
