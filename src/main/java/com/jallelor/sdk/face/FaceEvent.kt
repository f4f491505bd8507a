package com.jallelor.sdk.face

/**
 * What the screen shows about the face: the GPA quality and pose conditions, and the LA face
 * path states (the *_PATH values).
 */
enum class FaceEvent {
    END_FACE_PATH,
    READY,
    FACE_PATH,
    NO_FACE_PATH,
    TOO_FAR_FACE_PATH,
    TOO_CLOSE_FACE_PATH,
    NO_FACE,
    TOO_FAR,
    TOO_CLOSE,
    TOO_BRIGHT,
    ROLL_TOO_HIGH,
    ROLL_TOO_LOW,
    YAW_TOO_HIGH,
    YAW_TOO_LOW,
    PITCH_TOO_LOW,
    PITCH_TOO_HIGH,
}
