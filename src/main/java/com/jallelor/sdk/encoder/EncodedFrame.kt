package com.jallelor.sdk.encoder

/** An encoded frame: [sendFull] marks the last one (sent in full), [timestampMs] is its preview frame's time. */
class EncodedFrame(val data: ByteArray, val sendFull: Boolean, val timestampMs: Long, val isSupplementary: Boolean)

class EncodedFrameEvent(val value: EncodedFrame)
