/*
 * Turns an EIP-1559 ERC-20 transfer into one signing request, with EthSignUtil building the
 * unsigned transaction and its hash. The transaction is stored in unsignRawTx, which can be read
 * only after a buildRequests call that got one; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
package app.nfc.wallet

import org.web3j.crypto.RawTransaction
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import java.math.BigInteger

class EthTokenTransferEip1559Request(private val contractAddress: String, private val nonce: BigInteger,
                                     private val gasLimit: BigInteger, private val amount: BigInteger,
                                     private val toAddress: String, private val chainId: Long, private val publicKey: String,
                                     private val maxFeePerGas: BigInteger, private val maxPriorityFee: BigInteger) : SignRequestSource {
    lateinit var unsignRawTx: RawTransaction
        private set

    override fun buildRequests(): ArrayList<SignRequest> {
        // The builder takes maxPriorityFee before maxFeePerGas, the reverse of the constructor
        // order.
        val signResult = EthSignUtil.buildErc20Transfer(nonce, gasLimit, amount, contractAddress, toAddress, chainId, maxPriorityFee, maxFeePerGas)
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
