/*
 * Reads the card's public keys for a list of coin-type ids and answers with them as one map.
 * execute checks the tag, PIN and CA key, loads the session and installs a MainNetAddressCallback,
 * then needs a card id before it calls retrievePublicKeys. The keys arrive through onInfoReceived
 * and failures go through the task's error handling. A failed connection comes through the
 * ConnectCallback, which reports it both on the event sink and to resultHandler.
 */
package app.nfc

import android.nfc.Tag
import app.nfc.card.ConnectCallback
import app.nfc.card.hexToBytes
import keys.CoinType
import keys.AddressEntry
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import app.wallet.coinTypeFromId
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.WalletCallback

class MainNetAddressTask(
    id: String, tag: Tag?, cid: String,
    caPublicKey: String,
    pinCode: String,
    private val supportMainNet: ArrayList<Int>,
    fortVaxWallet: NfcCardSession
) :
    WalletRequest(id, tag, cid, caPublicKey, pinCode, fortVaxWallet) {

    class MainNetAddressCallback(
        private val resultHandler: (Result<Any>) -> Unit,
        private val task: MainNetAddressTask
    ) : WalletCallback {

        override fun onStarted() {}

        /**
         * The whole list received is mapped into one response, and nothing is filtered here.
         */
        override fun onInfoReceived(publicKeys: ArrayList<AddressEntry>) {
            resultHandler(
                Result.success(
                    RpcResponses.resultMapResponse(task.requestId, ResultMapper.toPublicKeysMap(publicKeys))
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
        val connectedTag = tag ?: return sendErrorResponse(
            ErrorCode.TagConnectionFail,
            resultHandler
        )
        val pin = pinCode ?: return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "pin null"
        )
        if (caPublicKey.isEmpty() || caPublicKey.hexToBytes().isEmpty()) return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "ca key"
        )

        wallet.tag = connectedTag
        wallet.pinCode = pin
        wallet.setCaPubKey(caPublicKey.hexToBytes())
        wallet.setCallback(MainNetAddressCallback(resultHandler, this))

        val cid = cardId ?: return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "cid null"
        )
        // Each id in supportMainNet is converted with coinTypeFromId in order, so [2, 6] becomes
        // the two matching CoinType values; an empty list gives the session an empty list.
        val coinTypes = mutableListOf<CoinType>()
        coinTypes.addAll(supportMainNet.map { coinTypeFromId(it) })
        wallet.retrievePublicKeys(cid, coinTypes, object : ConnectCallback {
            override fun onConnected() {}
            // A connection failure produces two messages: connectFailResponse on the event sink,
            // skipped when no sink is set, and TagConnectionFail to resultHandler.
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
