/*
 * Turns a legacy ETH value transfer, priced by gasPrice, into one signing request built from
 * EthSignUtil.buildLegacyTransfer. The unsigned transaction is kept in unsignRawTx for the caller;
 * if none is returned, the list is empty and the property stays unset.
 */
package app.nfc.wallet

import org.web3j.crypto.RawTransaction
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import java.math.BigInteger

class EthTransferLegacyRequest(private val nonce: BigInteger, private val gasPrice: BigInteger,
                               private val gasLimit: BigInteger, private val amount: BigInteger,
                               private val toAddress: String, private val chainId: Long,
                               private val publicKey: String) : SignRequestSource {
    lateinit var unsignRawTx: RawTransaction
        private set

    override fun buildRequests(): ArrayList<SignRequest> {
        val signResult = EthSignUtil.buildLegacyTransfer(nonce, gasPrice, gasLimit, amount, toAddress, chainId)
        val rawTx = when (signResult.unsignedRawTx) {
            null -> return arrayListOf()
            else -> signResult.unsignedRawTx!!
        }
        unsignRawTx = rawTx
        // With no hash from the builder, the request still goes out, carrying an empty message.
        val hash = signResult.hash ?: ByteArray(0)
        val signRequest = SignRequest(hash, 0, 0, false, publicKey)
        return arrayListOf(signRequest)
    }
}
