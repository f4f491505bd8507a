package com.jallelor.sdk.encoder

/** An encoded frame: [metadata] marks the last one (sent in full), [timestampMs] is its preview frame's time. */
class EncodedFrame(val data: ByteArray, val metadata: Boolean, val timestampMs: Long, val isSupplementary: Boolean)

class EncodedFrameEvent(val value: EncodedFrame)
