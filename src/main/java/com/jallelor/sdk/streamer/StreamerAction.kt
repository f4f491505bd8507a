package com.jallelor.sdk.streamer

import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.result.AssuranceSource

/** What the session asks of the streamer. */
sealed class StreamerAction {
    object Connect : StreamerAction()
    class ClientStart(val claim: AssuranceSource) : StreamerAction()
    class LuxData(val luxData: com.jallelor.sdk.quality.LuxData) : StreamerAction()
    class VideoFrame(val result: StreamerResult) : StreamerAction()
    class FrameSize(val lensFacing: CameraOptions?, val rotation: Int) : StreamerAction()
    class Failed(val exception: JalleLorException) : StreamerAction()
    object Cancelled : StreamerAction()
    /** All frames are sent: the socket is closed once the server has answered. */
    object Finish : StreamerAction()

    override fun toString(): String = javaClass.simpleName
}
