package com.jallelor.sdk.codec

import com.jallelor.sdk.claim.Claim

/** How the claim asks frames to be encoded. */
class EncoderConfig(mediaConfig: Claim.MediaConfig?) {
    val format: String = mediaConfig?.format ?: "h264"
}
