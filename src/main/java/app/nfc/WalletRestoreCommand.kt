/*
 * Restores a wallet onto an NFC card from a mnemonic phrase and reports the resulting account
 * public keys. execute checks the tag, the pin and the hex CA key, then copies them into the
 * shared wallet together with a RestoreCallback. It then starts restoreWallet. A card connection
 * failure is answered through the inline ConnectCallback, while progress events and the final
 * result come back through RestoreCallback.
 */
package app.nfc

import android.nfc.Tag
import app.nfc.card.ByteUtils
import app.nfc.card.ConnectCallback
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.WalletCallback
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import keys.AddressEntry

class WalletRestoreCommand(
    requestId: String,
    tag: Tag?,
    cardId: String,
    pinCode: String,
    caPublicKey: String,
    private val words: String, // words, separated by space
    private val shortForm: Boolean,
    cardSession: NfcCardSession,
) : WalletRequest(requestId, tag, cardId, caPublicKey, pinCode, cardSession) {

    override fun execute(resultHandler: (Result<Any>) -> Unit) {
        this.tag ?: run {
            sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
            return
        }
        this.pinCode ?: run {
            sendErrorResponse(ErrorCode.InternalError, resultHandler, "pin null")
            return
        }
        // Both an empty key and hex that hexToBytes turns into no bytes are rejected before the
        // wallet is configured.
        if (caPublicKey.isEmpty() || ByteUtils.hexToBytes(this.caPublicKey).isEmpty()) {
            sendErrorResponse(ErrorCode.InternalError, resultHandler, "ca key")
            return
        }
        wallet.tag = tag
        wallet.pinCode = pinCode
        wallet.caPubKey = ByteUtils.hexToBytes(caPublicKey)
        wallet.callback = RestoreCallback(resultHandler, this)

        this.cardId ?: run {
            sendErrorResponse(ErrorCode.InternalError, resultHandler, "cid null")
            return
        }

        // split(" ") keeps empty entries, so doubled spaces produce blank words in the list passed
        // to restoreWallet.
        wallet.restoreWallet(words.split(" "), this.cardId, shortForm, object : ConnectCallback {
            override fun onConnected() {
            }

            override fun onConnectFailed() {
                // The connect-fail event goes to the event sink before the error response
                // completes the request.
                eventSink?.success(connectFailEvent)
                sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
            }
        })
    }

    /**
     * Turns wallet lifecycle callbacks into events on the command's event sink and sends either
     * the account keys or the handled error to resultHandler.
     */
    class RestoreCallback(
        private val resultHandler: (Result<Any>) -> Unit,
        private val command: WalletRestoreCommand,
    ) : WalletCallback {
        override fun onStarted() {
        }

        override fun onFinished() {
            command.eventSink?.success(passwordCreatedEvent)
        }

        override fun onFailure(throwable: Throwable) {
            command.handleError(throwable, resultHandler)
        }

        override fun onResultsReceived(accountPublicKeys: java.util.ArrayList<AddressEntry>) {
            val resultMap = ResultMapper.toAccountModelKeysMap(accountPublicKeys)
            // Only this method and onFailure complete the request, while onFinished and
            // onDisconnected only emit events.
            resultHandler(Result.success(RpcResponses.resultMapResponse(command.requestId, resultMap)))
        }

        override fun onDisconnected() {
            command.eventSink?.success(executeEvent)
        }
    }
}
