package com.jallelor.sdk.flashing

import com.jallelor.sdk.model.ColorSquare
import kotlin.math.ceil

/**
 * Runs the GPA flash sequence: one flash per code of [sequence], the claim's [claimFrames] shared
 * out between them (at least one each). For each flash the listener is asked to show the colour,
 * then told once per frame to capture (onReset), and at the end that the sequence is over.
 */
internal class FlashingManager(claimFrames: Int, private val sequence: String, private val listener: Listener) {
    interface Listener {
        fun onFlashRequested(index: Int, event: ColorSquare?, frames: Int)
        fun onReset()
        fun onFlashFinished()
    }

    val flashCount: Int get() = sequence.length

    private val framesPerFlash = if (sequence.isEmpty()) 0 else maxOf(1, claimFrames / sequence.length)

    /** Frames captured over the whole sequence. */
    val frameCount: Int get() = flashCount * framesPerFlash

    @Volatile
    private var durationMillis = 0L
    @Volatile
    private var thread: Thread? = null

    /**
     * A flash lasts the frames it must capture plus two (one for the screen to change, one for the
     * camera to expose), at the slower of the camera and screen rates (30 fps when unknown).
     */
    fun setDuration(cameraFps: Float, rendererFps: Float) {
        val fps = listOf(cameraFps, rendererFps).filter { it > 0 && !it.isNaN() }.minOrNull() ?: 30f
        durationMillis = ceil((framesPerFlash + 2) * 1000.0 / fps).toLong()
    }

    fun start(cameraFps: Float, rendererFps: Float) {
        setDuration(cameraFps, rendererFps)
        thread = Thread {
            try {
                for (index in 0 until flashCount) {
                    val duration = durationMillis
                    listener.onFlashRequested(index, ColorSquare(sequence[index]), duration.toInt())
                    // The colour settles for two frame times before its frames are asked for.
                    val settle = duration * 2 / (framesPerFlash + 2)
                    Thread.sleep(settle)
                    repeat(framesPerFlash) { listener.onReset() }
                    Thread.sleep(duration - settle)
                }
                listener.onFlashFinished()
            } catch (_: InterruptedException) {
            }
        }.apply { start() }
    }

    fun stop() {
        thread?.interrupt()
        thread = null
    }
}
