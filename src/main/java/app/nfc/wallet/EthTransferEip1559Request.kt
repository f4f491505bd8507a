package app.nfc.wallet

import org.web3j.crypto.RawTransaction
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import java.math.BigInteger

class EthTransferEip1559Request(private val nonce: BigInteger, private val gasLimit: BigInteger,
                                private val amount: BigInteger, private val toAddress: String,
                                private val expiry: Long, private val publicKey: String,
                                private val maxFeePerGas: BigInteger, private val maxPriorityFee: BigInteger) : SignRequestSource {
    lateinit var unsignRawTx: RawTransaction
        private set

    /**
     * An empty list means no raw transaction was built; unsignRawTx is unset then and reading it
     * throws.
     */
    override fun buildRequests(): ArrayList<SignRequest> {
        val signature = EthSignUtil.buildEip1559Transfer(nonce, gasLimit, amount, toAddress, expiry, maxPriorityFee, maxFeePerGas)
        val rawTx = when (signature.unsignedRawTx) {
            null -> return arrayListOf()
            else -> signature.unsignedRawTx!!
        }
        unsignRawTx = rawTx
        // A missing hash becomes an empty message.
        val tx = signature.hash ?: ByteArray(0)
        // Single request at index 0 with the given key.
        val signRequest = SignRequest(tx, 0, 0, false, publicKey)
        return arrayListOf(signRequest)
    }
}
