/*
 * Asks the card to reset its PIN and answers "success" when the session signals it. execute needs
 * only the tag and CA key; it loads them and a ResetCallback into the session, then calls
 * resetPinCode. No PIN or card id is sent, because the constructor passes null for both.
 */
package app.nfc

import android.nfc.Tag
import app.nfc.card.ConnectCallback
import app.nfc.card.hexToBytes
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.WalletCallback

class ResetTask(
    id: String,
    tag: Tag?,
    caPublicKey: String,
    fortVaxWallet: NfcCardSession
) :
    WalletRequest(id, tag, null, caPublicKey, null, fortVaxWallet) {

    class ResetCallback(
        private val resultHandler: (Result<Any>) -> Unit,
        private val task: ResetTask
    ) : WalletCallback {
        override fun onStarted() {}
        /**
         * Success is taken from onConnected of the session callback, not from any reset-specific
         * event; the ConnectCallback's own onConnected below does nothing.
         */
        override fun onConnected() {
            resultHandler(
                Result.success(
                    RpcResponses.messageResponse(task.requestId, "success")
                )
            )
        }

        override fun onFailure(throwable: Throwable) {
            task.handleError(throwable, resultHandler)
        }

        override fun onDisconnected() {
            task.eventSink?.success(disconnectedResponse())
        }
    }

    override fun execute(resultHandler: (Result<Any>) -> Unit) {
        val connectedTag =
            tag ?: return sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
        // An empty CA key, or one that decodes to no bytes, ends the request with InternalError
        // before the session is changed.
        if (caPublicKey.isEmpty() || caPublicKey.hexToBytes().isEmpty()) return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "ca key"
        )

        wallet.tag = connectedTag
        wallet.setCaPubKey(caPublicKey.hexToBytes())
        wallet.setCallback(ResetCallback(resultHandler, this))
        wallet.resetPinCode(object : ConnectCallback {
            override fun onConnected() {}
            override fun onConnectFailed() {
                eventSink?.success(connectFailResponse())
                sendErrorResponse(
                    ErrorCode.TagConnectionFail,
                    resultHandler
                )
            }
        })
    }

}
