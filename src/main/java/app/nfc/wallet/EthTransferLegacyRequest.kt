package app.nfc.wallet

import org.web3j.crypto.RawTransaction
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import java.math.BigInteger

class EthTransferLegacyRequest(private val nonce: BigInteger, private val gasPrice: BigInteger,
                               private val gasLimit: BigInteger, private val amount: BigInteger,
                               private val toAddress: String, private val expiry: Long,
                               private val publicKey: String) : SignRequestSource {
    lateinit var unsignRawTx: RawTransaction
        private set

    /**
     * Empty result when no raw transaction is built; unsignRawTx stays unset and reading it
     * throws.
     */
    override fun buildRequests(): ArrayList<SignRequest> {
        val signature = EthSignUtil.buildLegacyTransfer(nonce, gasPrice, gasLimit, amount, toAddress, expiry)
        val rawTx = when (signature.unsignedRawTx) {
            null -> return arrayListOf()
            else -> signature.unsignedRawTx!!
        }
        unsignRawTx = rawTx
        // No hash means an empty message.
        val tx = signature.hash ?: ByteArray(0)
        // One request, index 0, key as given.
        val signRequest = SignRequest(tx, 0, 0, false, publicKey)
        return arrayListOf(signRequest)
    }
}
