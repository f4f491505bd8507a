package com.jallelor.sdk.scanner

import com.jallelor.sdk.session.SessionObserver
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Groups the session's flows so they can be exposed through SessionObserver. The Mutable ones can
 * be written through this object. The StateFlow ones always hold a current value, and the
 * SharedFlow ones hold only what their buffers keep.
 */
internal class ScannerFlows(
    override val sessionOptionsUI: ClientOptions.SessionOptionsUi,
    override val rendererTexture: MutableSharedFlow<*>,
    override val cameraInfo: StateFlow<*>,
    override val cameraPreviewSize: StateFlow<*>,
    override val rendererHeight: MutableSharedFlow<*>,
    override val claimResponse: StateFlow<*>,
    override val displayOrientation: MutableStateFlow<*>,
    override val relativeOrientation: MutableStateFlow<*>,
    override val rendererFPS: MutableStateFlow<*>,
    override val rendererDisplay: MutableStateFlow<*>,
    override val cropRectLA: SharedFlow<*>,
    override val gpaViewState: StateFlow<*>,
    override val laViewState: StateFlow<*>,
    override val gpaViewEvents: MutableSharedFlow<*>,
    override val gpaViewActions: SharedFlow<*>,
    override val gpaViewFlashWithColor: SharedFlow<*>,
    override val laViewActions: SharedFlow<*>,
    override val laProcessProgress: SharedFlow<*>,
    override val viewActions: SharedFlow<*>,
    override val viewEvents: MutableSharedFlow<*>,
    override val debugReport: StateFlow<*>
) : SessionObserver
