/*
 * Walks the device's regular codecs, keeps only encoders and their types starting with "video/",
 * and drops repeats, so a type several encoders support appears once.
 */
package com.jallelor.sdk.codec

import android.media.MediaCodecList
import com.jallelor.sdk.public_.SessionInfo

internal object EncoderUtils {
    /** The video formats this device can encode, e.g. "video/avc". */
    fun getSupportedEncodersList(deviceProfile: SessionInfo): Array<String> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { it.isEncoder }
            .flatMap { it.supportedTypes.filter { type -> type.startsWith("video/") } }
            .distinct().toTypedArray()
}
