/*
 * Plays fixed one-shot vibration waveforms that mark scan milestones, and does nothing when the
 * device has no vibrator.
 */
package com.jallelor.sdk.device

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Short vibrations that mark the steps of a scan. */
internal class Haptics(context: Context) {
    /**
     * Each timings array alternates off and on durations in milliseconds and starts with a zero
     * delay, so FACE_FOUND buzzes for 40 ms at once.
     */
    enum class Pattern(val timings: LongArray) {
        FACE_FOUND(longArrayOf(0, 40)),
        START_FLASHING(longArrayOf(0, 60, 80, 60)),
        COMPLETED(longArrayOf(0, 120)),
    }

    private val vibrator = context.getSystemService(Vibrator::class.java)

    fun play(pattern: Pattern) {
        if (vibrator?.hasVibrator() == true) {
            // A repeat index of -1 plays the waveform once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern.timings, -1))
        }
    }
}
