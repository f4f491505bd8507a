/*
 * Turns a plain EIP-1559 value transfer into one signing request, with EthSignUtil producing the
 * unsigned transaction and the hash to sign. A successful call stores the transaction in
 * unsignRawTx; a null one returns an empty list and leaves it unset, so reading it then throws.
 */
package app.nfc.wallet

import org.web3j.crypto.RawTransaction
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import java.math.BigInteger

class EthTransferEip1559Request(private val nonce: BigInteger, private val gasLimit: BigInteger,
                                private val amount: BigInteger, private val toAddress: String,
                                private val chainId: Long, private val publicKey: String,
                                private val maxFeePerGas: BigInteger, private val maxPriorityFee: BigInteger) : SignRequestSource {
    lateinit var unsignRawTx: RawTransaction
        private set

    override fun buildRequests(): ArrayList<SignRequest> {
        // Fees are passed priority first, opposite to the constructor's maxFeePerGas,
        // maxPriorityFee order.
        val signResult = EthSignUtil.buildEip1559Transfer(nonce, gasLimit, amount, toAddress, chainId, maxPriorityFee, maxFeePerGas)
        val rawTx = when (signResult.unsignedRawTx) {
            null -> return arrayListOf()
            else -> signResult.unsignedRawTx!!
        }
        unsignRawTx = rawTx
        val hash = signResult.hash ?: ByteArray(0)
        val signRequest = SignRequest(hash, 0, 0, false, publicKey)
        return arrayListOf(signRequest)
    }
}
