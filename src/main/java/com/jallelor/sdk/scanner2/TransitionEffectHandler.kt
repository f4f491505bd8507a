/*
 * Turns each valid state machine transition into its side effect. The transition's action is
 * matched by type and run in a coroutine launched on the use case, which supplies the nexus flows,
 * the scanner container and the emit methods. onTransition returns without waiting for the effect
 * to finish.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import kotlinx.coroutines.launch
import com.tinder.StateMachine

class TransitionEffectHandler(
    private val builder: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>,
    private val machine: BiometricScannerUseCase,
) {

    fun onTransition(transition: StateMachine.Transition<UiState, UiEvent, UiAction>) {
        // Any transition that is not Valid is ignored, and no effect runs.
        val et = transition as? StateMachine.Transition.Valid ?: return
        // In Tinder's StateMachine the side effect is nullable.
        val effect = et.sideEffect

        machine.launch {
            // A null effect, or any action not listed, falls to the empty else branch and does
            // nothing.
            when (effect) {
                is UiAction.ShowUi -> machine.nexus.streamerActions.emit(StreamerAction.Connect)

                is UiAction.HideUi -> {
                    // Connected is emitted before ClientStart, in that order within this
                    // coroutine.
                    machine.nexus.currentState.emit(JalleLorState.Connected)
                    machine.nexus.streamerActions.emit(StreamerAction.ClientStart(machine.clientStartPacket))
                }

                // Hand the event that caused this transition back to the use case
                is UiAction.StartUi -> {
                    // The event is passed as-is and is not checked to be a claim.
                    val claim = transition.event
                    machine.actionStartUI(claim)
                }

                is UiAction.ReportCancel -> machine.scannerContainer.start()

                is UiAction.ProcessProgress -> machine.emitProcessing(effect)

                is UiAction.AbortUiAndCancel -> {
                    // Order: the UI is aborted first, then the claim, and only then is the
                    // cancellation emitted to listeners.
                    machine.actionAbortUI()
                    machine.abortClaimAndCancel()
                    machine.emitCancelled(effect.canceller)
                }

                is UiAction.ReportError -> {
                    // This follows the cancel path: the UI is aborted, then the error is notified
                    // internally, then it is emitted publicly.
                    machine.actionAbortUI()
                    machine.notifyErrorInternal(effect.exception)
                    machine.emitError(effect.exception)
                }

                is UiAction.ResetUi -> machine.actionCloseUI()

                is UiAction.AbortClaimAndCancel -> {
                    // Same as AbortUiAndCancel, but the UI is left untouched.
                    machine.abortClaimAndCancel()
                    machine.emitCancelled(effect.canceller)
                }

                is UiAction.AbortWithError -> {
                    // Same as ReportError, without the UI abort.
                    machine.notifyErrorInternal(effect.exception)
                    machine.emitError(effect.exception)
                }

                is UiAction.ReportException -> machine.emitError(effect.exception)
                is UiAction.ReportCancelled -> machine.emitCancelled(effect.canceller)
                is UiAction.ReportResult -> machine.handleResultAction(effect)
                is UiAction.ReportResultAndClose -> machine.actionReportResultAndCloseUI(effect)
                else -> {}
            }
        }
    }
}
