/*
 * Pairs a frame with its pose event; releasing it frees the frame's image.
 */
package ixrerex.liveness

data class LivenessImage(val frame: LivenessFrame, val poseEvent: PoseEvent = PoseEvent()) {
    fun release() = frame.release()
}
