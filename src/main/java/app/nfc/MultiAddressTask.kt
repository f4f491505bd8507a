/*
 * Adds a set of blockchains to the card and answers with the keys it reports. execute checks the
 * tag, PIN and CA key, configures the shared session with them and a MultiAddressCallback,
 * requires a card id, maps the requested ids to CoinType values and calls addBlockchains. The
 * callback answers from either onUtxoKeysLoaded or onResultsReceived, and each builds its own map
 * shape. Which result format the caller gets therefore depends on which event the session raises.
 */
package app.nfc

import android.nfc.Tag
import app.nfc.card.ConnectCallback
import app.nfc.card.hexToBytes
import keys.AddressEntry
import keys.CoinType
import keys.WalletSettings
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import app.wallet.coinTypeFromId
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.WalletCallback

class MultiAddressTask(
    id: String,
    tag: Tag?,
    cardId: String,
    pinCode: String,
    caPublicKey: String,
    private val types: ArrayList<Int>,
    fortVaxWallet: NfcCardSession
) :
    WalletRequest(id, tag, cardId, caPublicKey, pinCode, fortVaxWallet) {

    /**
     * Holds the request's resultHandler and task so that each event can answer with
     * task.requestId; disconnects go only to the event sink.
     */
    class MultiAddressCallback(
        private val resultHandler: (Result<Any>) -> Unit,
        private val task: MultiAddressTask
    ) : WalletCallback {
        override fun onStarted() {}

        /**
         * WalletSettings entries are mapped with toBlockchainPlusMap, unlike onResultsReceived,
         * which maps AddressEntry values with toAccountModelKeysMap.
         */
        override fun onUtxoKeysLoaded(plus: ArrayList<WalletSettings>) {
            resultHandler(
                Result.success(
                    RpcResponses.resultMapResponse(
                        task.requestId, ResultMapper.toBlockchainPlusMap(plus)
                    )
                )
            )
        }

        override fun onResultsReceived(accountPublicKeys: ArrayList<AddressEntry>) {
            val data = ResultMapper.toAccountModelKeysMap(accountPublicKeys)
            resultHandler(
                Result.success(
                    RpcResponses.resultMapResponse(task.requestId, data)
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
        wallet.setCallback(MultiAddressCallback(resultHandler, this))
        // The card id is checked only after the session has been configured. A null id therefore
        // leaves the tag, PIN, CA key and callback set on the session while the request ends with
        // InternalError "cid null".
        val cid = cardId ?: return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "cid null"
        )
        // Ids are converted in the given order and duplicates are kept, so [2, 2] passes the same
        // CoinType twice.
        val coinTypes = mutableListOf<CoinType>()
        coinTypes.addAll(types.map { coinTypeFromId(it) })
        wallet.addBlockchains(cid, coinTypes, object : ConnectCallback {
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
