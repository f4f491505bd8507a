/*
 * Fetches public keys for one coin type from the card. execute checks the tag, PIN, card id and CA
 * key, writes them into the session and installs an inline WalletCallback. It then picks the card
 * operation from coinType: ids 2 and 6 start a key scan with that type's coin code, 12 reads
 * wallet info, and any other id is rejected as InvalidParams. For a type that maps to DOGE, the
 * keys-added event starts a further scan with the coin code the card reports. The loaded-keys
 * event answers with only the last key.
 */
package app.nfc

import android.nfc.Tag
import app.nfc.card.ConnectCallback
import app.nfc.card.hexToBytes
import app.crypto.DecryptedBlock
import keys.AddressEntry
import keys.CoinType
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import app.wallet.coinTypeFromId
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.WalletCallback

class CoinTypeTask(
    id: String,
    tag: Tag?,
    cid: String,
    caPublicKey: String,
    pinCode: String,
    val coinType: Int,
    fortVaxWallet: NfcCardSession
) :
    WalletRequest(id, tag, cid, caPublicKey, pinCode, fortVaxWallet) {

    /**
     * Starts a key scan with the given coinCode. A connect failure is reported on the event sink and as
     * TagConnectionFail.
     */
    private fun requestCoin(
        wallet: NfcCardSession,
        cid: String,
        coinCode: UInt,
        resultHandler: (Result<Any>) -> Unit
    ) {
        // The scan gets the card id and the chosen coin code; the other two arguments are the same
        // for every call from this class.
        wallet.scanPublicKeys(
            cid,
            coinCode,
            0,
            2,
            object : ConnectCallback {
                override fun onConnected() {}
                override fun onConnectFailed() {
                    eventSink?.success(connectFailResponse())
                    sendErrorResponse(
                        ErrorCode.TagConnectionFail,
                        resultHandler
                    )
                }
            }
        )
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
        val cid = cardId ?: return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "cid null"
        )
        if (caPublicKey.isEmpty() || caPublicKey.hexToBytes().isEmpty()) return sendErrorResponse(
            ErrorCode.InternalError,
            resultHandler,
            "ca key"
        )

        wallet.tag = connectedTag
        wallet.pinCode = pin
        wallet.setCaPubKey(caPublicKey.hexToBytes())
        wallet.setCallback(object : WalletCallback {
            override fun onStarted() {}

            override fun onPublicKeysAdded(info: ArrayList<DecryptedBlock>) {
                // Only DOGE requests react to this event; for other types the added keys give no
                // answer here. info must hold an entry typed DOGE, since first throws
                // NoSuchElementException when none matches.
                if (coinTypeFromId(coinType) == CoinType.DOGE) {
                    // DOGE keys are scanned with the coin code the card reports for its DOGE entry
                    val dogeKey = info.first { it.type == CoinType.DOGE }
                    requestCoin(wallet, cid, dogeKey.coinCode, resultHandler)
                }
            }

            override fun onPublicKeysLoaded(utxoPublicKeys: ArrayList<AddressEntry>) {
                // Only the final entry is answered: with three keys loaded, the third is mapped
                // and the first two are dropped. An empty list makes last throw
                // NoSuchElementException.
                val last = utxoPublicKeys.last()
                resultHandler(
                    Result.success(
                        RpcResponses.resultMapResponse(
                            requestId,
                            ResultMapper.toUtxoModelKeyMap(last)
                        )
                    )
                )
            }

            override fun onFailure(throwable: Throwable) {
                handleError(throwable, resultHandler)
            }

            override fun onDisconnected() {
                eventSink?.success(disconnectedResponse())
            }

        })
        // The branch is chosen from the raw id, not from the mapped CoinType. An id of 7, for
        // example, reaches else and returns InvalidParams after the session already holds the tag,
        // PIN, key and callback.
        when (coinType) {
            2 -> {
                requestCoin(wallet, cid, coinTypeFromId(coinType).coinCode, resultHandler)
            }
            6 -> {
                requestCoin(wallet, cid, coinTypeFromId(coinType).coinCode, resultHandler)
            }
            12 -> {
                wallet.readWalletInfo(cid, object : ConnectCallback {
                    override fun onConnected() {}
                    override fun onConnectFailed() {
                        eventSink?.success(connectFailResponse())
                        sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
                    }
                })
            }
            else -> return sendErrorResponse(
                ErrorCode.InvalidParams,
                resultHandler,
                "type invalid"
            )
        }
    }
}
