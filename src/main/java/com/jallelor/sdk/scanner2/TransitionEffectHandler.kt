package com.jallelor.sdk.scanner2

import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.util.simpleNameOf
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import kotlinx.coroutines.launch
import pa.a_2

class TransitionEffectHandler(
    private val builder: a_2.c_2,
    private val machine: BiometricScannerUseCase,
) {

    fun onTransition(transition: a_2.e_2) {
        // Any transition that is not a_2.e_2.b_2 is ignored, and no effect runs.
        val et = transition as? a_2.e_2.b_2 ?: return
        // A null effect matches no branch and falls to else, so nothing happens.
        val effect = et.c() as UiAction?

        builder.simpleNameOf()
        et.d().toString()
        effect.toString()

        // Effects run in a coroutine launched on the use case, so onTransition returns before they
        // complete.
        machine.launch {
            when (effect) {
                is UiAction.ShowUi -> machine.nexus.interfaceFlow.emit(StreamerAction.Show)

                is UiAction.HideUi -> {
                    // Connected is emitted before the start packet is sent, so observers see the
                    // state first.
                    machine.nexus.currentState.emit(JalleLorState.Connected)
                    machine.nexus.interfaceFlow.emit(StreamerAction.SendPacket(machine.clientStartPacket))
                }

                // Hand the event that caused this transition back to the use case
                is UiAction.StartUi -> {
                    // The cast expects a UiEvent; any other type throws inside the coroutine.
                    val claim = transition.a() as UiEvent
                    machine.handleUiEvent(claim)
                }

                is UiAction.ReportCancel -> machine.scannerContainer.start()

                is UiAction.ProcessProgress -> machine.processingStatic(effect)

                is UiAction.AbortUiAndCancel -> {
                    // The UI is aborted before the claim, and the cancel is emitted only after
                    // both.
                    machine.abortUiAction()
                    machine.abortClaimAndCancel()
                    machine.emitCancelledStatic(effect.reason)
                }

                is UiAction.ReportError -> {
                    // ReportError aborts the UI first; AbortWithError notifies and emits the same
                    // way but leaves the UI alone.
                    machine.abortUiAction()
                    machine.notifyError(effect.exception)
                    machine.emitErrorStatic(effect.exception)
                }

                is UiAction.ResetUi -> machine.closeUiAction()

                is UiAction.AbortClaimAndCancel -> {
                    machine.abortClaimAndCancel()
                    machine.emitCancelledStatic(effect.reason)
                }

                is UiAction.AbortWithError -> {
                    machine.notifyError(effect.exception)
                    machine.emitErrorStatic(effect.exception)
                }

                is UiAction.ReportException -> machine.emitErrorStatic(effect.exception)
                is UiAction.ReportCancelled -> machine.emitCancelledStatic(effect.reason)
                is UiAction.ReportResult -> machine.handleResult(effect)
                is UiAction.ReportResultAndClose -> machine.reportResultAndCloseStatic(effect)
                else -> {}
            }
        }
    }
}
