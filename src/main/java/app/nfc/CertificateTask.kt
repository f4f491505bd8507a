/*
 * Reads the card's certificate over NFC and answers with it as a map tied to this request's id.
 * execute checks the tag and CA key, loads both into the shared card session, installs a
 * CertificateCallback and then starts the read. The certificate, failures and disconnects come
 * back through that callback, while a failed connection is reported from the ConnectCallback.
 */
package app.nfc

import android.nfc.Tag
import app.nfc.card.ConnectCallback
import app.nfc.card.hexToBytes
import app.crypto.CardCertificate
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.WalletCallback

class CertificateTask(
    id: String, tag: Tag?,
    caPublicKey: String,
    fortVaxWallet: NfcCardSession
) :
    WalletRequest(id, tag, null, caPublicKey, null, fortVaxWallet) {

    /**
     * Links session events to one request: the certificate is mapped and passed to resultHandler,
     * failures go through the task's error handling, and a disconnect is pushed only to the event
     * sink, and only when one is set.
     */
    class CertificateCallback(
        private val resultHandler: (Result<Any>) -> Unit,
        private val task: CertificateTask
    ) :
        WalletCallback {
        override fun onStarted() {}
        override fun onCertificateReceived(cert: CardCertificate) {
            val certData = ResultMapper.toCertificateMap(cert)
            resultHandler(
                Result.success(
                    RpcResponses.resultMapResponse(task.requestId, certData)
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
        val connectedTag = tag
            ?: return sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
        // A CA key that is empty or decodes to no bytes ends the request with InternalError before
        // the session is touched.
        if (caPublicKey.isEmpty() || caPublicKey.hexToBytes().isEmpty()) return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "ca key"
        )
        wallet.tag = connectedTag
        wallet.setCaPubKey(caPublicKey.hexToBytes())
        wallet.setCallback(CertificateCallback(resultHandler, this))
        wallet.readCardCert(object : ConnectCallback {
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
