/*
 * Turns a legacy, gas-price ERC-20 transfer into one signing request through
 * EthSignUtil.buildLegacyErc20Transfer, keeping the unsigned transaction in unsignRawTx. When no
 * unsigned transaction is returned, the list is empty and unsignRawTx stays unset.
 */
package app.nfc.wallet

import org.web3j.crypto.RawTransaction
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import java.math.BigInteger

class EthTokenTransferLegacyRequest(private val contractAddress: String, private val nonce: BigInteger,
                                    private val gasPrice: BigInteger, private val gasLimit: BigInteger,
                                    private val amount: BigInteger, private val toAddress: String,
                                    private val chainId: Long, private val publicKey: String) : SignRequestSource {
    lateinit var unsignRawTx: RawTransaction
        private set

    override fun buildRequests(): ArrayList<SignRequest> {
        val signResult = EthSignUtil.buildLegacyErc20Transfer(nonce, gasPrice, gasLimit, amount, contractAddress, toAddress, chainId)
        val rawTx = when (signResult.unsignedRawTx) {
            null -> return arrayListOf()
            else -> signResult.unsignedRawTx!!
        }
        unsignRawTx = rawTx
        // A null hash yields an empty message rather than no request.
        val hash = signResult.hash ?: ByteArray(0)
        // Index, change and script type are fixed at 0, false and 0 for this single request.
        val signRequest = SignRequest(hash, 0, 0, false, publicKey)
        return arrayListOf(signRequest)
    }
}
