/*
 * Builds an unsigned Tron TRX transfer from Base58Check addresses and a recent block, then asks
 * for one signature over the SHA-256 of its raw data. The block reference comes from that block:
 * bytes 8 to 15 of the SHA-256 of its rebuilt header, and the low two bytes of its height.
 * buildSignedTransaction later appends r, s and v to the stored transaction, so it must follow
 * buildRequests.
 */
package app.nfc.wallet

import ethsign.EcdsaSignature
import app.nfc.card.bytesToHex
import app.nfc.card.hexStringToByteArray
import tronapi.BlockBuilder
import org.tron.trident.utils.Base58Check
import com.google.protobuf.Any
import com.google.protobuf.ByteString
import org.tron.trident.proto.Chain
import org.tron.trident.proto.Contract
import java.nio.ByteBuffer
import java.security.MessageDigest

class TronTransferRequest(private val fromAddress: String, private val toAddress: String,
                          private val amount: Long, private val nowBlock: BlockBuilder,
                          private val publicKey: String) : SignRequestSource {
    private lateinit var unsignRawTx : Chain.Transaction

    override fun buildRequests(): ArrayList<SignRequest> {
        val message = Chain.Transaction.newBuilder()
        val transfer = Chain.Transaction.Contract.newBuilder()
        var transferBuilder = Contract.TransferContract.newBuilder()
        val ownerAddress = ByteString.copyFrom(Base58Check.base58ToBytes(fromAddress))
        val recipientAddress = ByteString.copyFrom(Base58Check.base58ToBytes(toAddress))
        transferBuilder = transferBuilder.setOwnerAddress(ownerAddress).setToAddress(recipientAddress).setAmount(amount)
        transfer.parameter = Any.pack(transferBuilder.build())
        transfer.type = Chain.Transaction.Contract.ContractType.TransferContract
        // The transaction expires ten hours after the block timestamp: 10 * 3600 * 1000 =
        // 36,000,000 ms.
        val expiryTime = nowBlock.blockHeader.rawData.timestamp + (10 * 3600 * 1000)
        val height = nowBlock.blockHeader.rawData.number
        val digester = MessageDigest.getInstance("SHA-256")
        // The header is rebuilt from its hex fields and serialized so that its hash can serve as
        // the block reference.
        val blockHeaderRaw = Chain.BlockHeader.raw.newBuilder().setNumber(nowBlock.blockHeader.rawData.number).setTxTrieRoot(ByteString.copyFrom(nowBlock.blockHeader.rawData.txTrieRoot.hexStringToByteArray()))
                .setWitnessAddress(ByteString.copyFrom(nowBlock.blockHeader.rawData.witnessAddress.hexStringToByteArray())).setParentHash(ByteString.copyFrom(nowBlock.blockHeader.rawData.parentHash.hexStringToByteArray()))
                .setVersion(nowBlock.blockHeader.rawData.version).setTimestamp(nowBlock.blockHeader.rawData.timestamp).build().toByteArray()
        val digest = digester.digest(blockHeaderRaw)
        val heightBytes = ByteBuffer.allocate(8).putLong(height).array()
        // Height 0x00ABCDEF becomes the 8 big-endian bytes 00 00 00 00 00 AB CD EF, so
        // refBlockBytes is CD EF. The timestamp uses the current clock, so each call hashes
        // differently.
        val raw = message.rawDataBuilder.addContract(transfer).setTimestamp(System.currentTimeMillis()).setExpiration(expiryTime)
                .setRefBlockHash(ByteString.copyFrom(digest.copyOfRange(8, 16)))
                .setRefBlockBytes(ByteString.copyFrom(heightBytes.copyOfRange(6, 8))).build()
        message.rawData = raw
        val unsignedTransaction = message.build()
        unsignRawTx = unsignedTransaction
        // digest() resets the digester, so reusing it here starts a fresh hash.
        val sighashHash = digester.digest(unsignedTransaction.rawData.toByteArray())
        return arrayListOf(SignRequest(sighashHash, 2, 0, false, publicKey))
    }

    /**
     * Call only after buildRequests; only the first signature is used.
     */
    fun buildSignedTransaction(vrs: ArrayList<EcdsaSignature>): ByteArray {
        val signature = vrs.first()
        // Forms r followed by s followed by v as two uppercase hex digits, then decodes the result
        // back to bytes.
        val sig = "${(signature.r + signature.s).bytesToHex()}${String.format("%02X", signature.v)}"
        val signedTx = unsignRawTransaction()
        return signedTx.addSignature(ByteString.copyFrom(sig.hexStringToByteArray())).build().toByteArray()
    }

    fun unsignRawTransaction(): Chain.Transaction.Builder = unsignRawTx.toBuilder()
}
