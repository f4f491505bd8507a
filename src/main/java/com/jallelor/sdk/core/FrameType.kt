package com.jallelor.sdk.core

/** What a streamed frame is for. */
enum class FrameType { AUTHENTICATION, SUPPLEMENTARY }
