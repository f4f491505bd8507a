package ixrerex.liveness

/** The head pose asked for while an image was taken. */
class PoseEvent
