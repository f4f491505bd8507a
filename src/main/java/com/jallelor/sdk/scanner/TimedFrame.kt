package com.jallelor.sdk.scanner

/** A frame handed to the encoder: when ([timestamp], ns), which preview frame, and whether it is the scanner's own. */
internal class TimedFrame(val timestamp: Long, val index: Long, val isKeyFrame: Boolean)
