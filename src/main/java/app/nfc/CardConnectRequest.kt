/*
 * Connects to the card and creates a wallet on it. It first checks for a tag, a PIN and a CA key
 * that is non-empty hex. It then loads these and a listener into the shared NfcCardSession before
 * calling createWallet with the account index, card id and reset flag. Results arrive later
 * through WalletEventListener: a certificate or generated keys become success responses tagged
 * with the request id, and thrown failures go through handleError. The remaining lifecycle
 * callbacks only push event names to the optional event sink.
 */
package app.nfc

import android.nfc.Tag
import app.crypto.CardCertificate
import app.nfc.card.ByteUtils
import app.nfc.card.ConnectCallback
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.WalletCallback
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import keys.AddressEntry

class CardConnectRequest(
    id: String,
    tag: Tag?,
    cardId: String,
    pinCode: String,
    caPublicKey: String,
    private val accountIndex: Int,
    private val resetFlag: Boolean,
    fortVaxWallet: NfcCardSession
) : WalletRequest(
    id, tag, cardId, caPublicKey, pinCode, fortVaxWallet
) {

    override fun execute(resultHandler: (Result<Any>) -> Unit) {
        // Each early return hands back the Unit result of sendErrorResponse, so execute stops
        // before touching the session: a null tag reports TagConnectionFail and a null PIN reports
        // InternalError.
        val tagVal = tag ?: return sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
        val pwdVal = pinCode ?: return sendErrorResponse(ErrorCode.InternalError, resultHandler, "pin null")
        val ca = caPublicKey
        // The key must be non-empty text and must also decode to at least one byte; otherwise the
        // request fails with InternalError and detail "ca key".
        if (ca.isEmpty() || ByteUtils.hexToBytes(ca).isEmpty())
            return sendErrorResponse(ErrorCode.InternalError, resultHandler, "ca key")

        wallet.apply {
            setTag(tagVal)
            setPinCode(pwdVal)
            setCaPubKey(ByteUtils.hexToBytes(ca))
            // The listener is installed before createWallet runs, so session callbacks raised
            // during creation reach this request's resultHandler.
            setCallback(WalletEventListener(resultHandler, this@CardConnectRequest))
        }

        // The card id is checked only after the session is configured, so with a null id the tag,
        // PIN, key and listener stay set on the session.
        val cid = cardId ?: return sendErrorResponse(ErrorCode.InternalError, resultHandler, "cid null")
        wallet.createWallet(
            accountIndex,
            cid,
            resetFlag,
            object : ConnectCallback {
                override fun onConnected() {}
                // A failed connection first pushes connectFailEvent, then fails the request with
                // TagConnectionFail.
                override fun onConnectFailed() {
                    eventSink?.success(connectFailEvent)
                    sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
                }
            }
        )
    }

    /**
     * Adapts session callbacks to the request: data callbacks succeed through the handler,
     * failures use the request's error mapping, and lifecycle callbacks only emit events.
     */
    class WalletEventListener(
        private val callback: (Result<Any>) -> Unit,
        private val request: CardConnectRequest
    ) : WalletCallback {

        override fun onCertificateReceived(cert: CardCertificate) {
            val map = ResultMapper.toCertificateMap(cert)
            callback(Result.success(RpcResponses.resultMapResponse(request.requestId, map)))
        }

        override fun onDisconnected() {
            request.eventSink?.success(executeEvent)
        }

        override fun onStarted() {
        }

        /**
         * The seed words and both key lists are flattened by ResultMapper into one success
         * response keyed by the request id.
         */
        override fun onKeysGenerated(
            seedWords: ArrayList<String>,
            accountPublicKeys: ArrayList<AddressEntry>,
            btcUtxoPublicKeys: ArrayList<AddressEntry>
        ) {
            val map = ResultMapper.toAccountSeedMap(
                seedWords, accountPublicKeys, btcUtxoPublicKeys
            )
            callback(Result.success(RpcResponses.resultMapResponse(request.requestId, map)))
        }

        override fun onFinished() {
            request.eventSink?.success(passwordCreatedEvent)
        }

        override fun onFailure(throwable: Throwable) {
            request.handleError(throwable, callback)
        }
    }

}
