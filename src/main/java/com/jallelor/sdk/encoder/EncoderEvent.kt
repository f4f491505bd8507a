package com.jallelor.sdk.encoder

import com.jallelor.sdk.camera.CameraFrame

/** A frame for the encoder: [isProcessed] marks the scanner's own (supplementary) frames, [frameCount] the frames to encode in all. */
sealed class EncoderEvent {
    class Frame(val source: CameraFrame, val isProcessed: Boolean, val frameCount: Int) : EncoderEvent()
}
