/*
 * Builds an unsigned TRON transaction that calls transfer on a TRC20 contract and references a
 * supplied recent block. Its SHA-256 digest is handed out as a single sign request for the given
 * public key. buildRequests creates and stores that transaction, and buildSignedTransaction later
 * appends the returned r, s and v to the stored copy and serializes it. The stored transaction is
 * the only state shared between the two, so buildRequests must run first, and the signature must
 * come from that same call's digest.
 */
package com.welrelin.fortvax.core.nfc.wallet

import com.google.protobuf.Any
import com.google.protobuf.ByteString
import org.tron.trident.abi.FunctionEncoder
import org.tron.trident.abi.TypeReference
import org.tron.trident.proto.Chain
import org.tron.trident.proto.Contract
import ethsign.EcdsaSignature
import app.nfc.card.ByteUtils
import app.nfc.wallet.SignRequest
import app.nfc.wallet.SignRequestSource
import org.tron.trident.abi.datatypes.Address
import org.tron.trident.abi.datatypes.Bool
import org.tron.trident.abi.datatypes.Function
import tronapi.BlockBuilder
import org.tron.trident.utils.Base58Check
import org.tron.trident.abi.datatypes.generated.Uint256
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayList

/**
 * [SignRequestSource] for TRC20 transfers.
 */
class FVTrc20Hasher(
    private val contractAddress: String,
    private val fromAddress: String,
    private val toAddress: String,
    private val amount: BigInteger,
    private val nowBlock: BlockBuilder,
    private val publicKey: String
) : SignRequestSource {

    /**
     * This is set only by buildRequests. Building a signed transaction before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var unsignRawTx: Chain.Transaction

    override fun buildRequests(): ArrayList<SignRequest> {
        val tx = Chain.Transaction.newBuilder()
        val contract = Chain.Transaction.Contract.newBuilder()
        val triggerContract = Contract.TriggerSmartContract.newBuilder()

        // The Base58Check strings are decoded to raw address bytes for the protobuf address
        // fields.
        val owner = ByteString.copyFrom(Base58Check.base58ToBytes(fromAddress))
        val contractAddressBytes = ByteString.copyFrom(Base58Check.base58ToBytes(contractAddress))

        val valueTypes = listOf(Address(toAddress), Uint256(amount))
        val outputTypes = listOf(object : TypeReference<Bool>() {})
        val abiFn = Function("transfer", valueTypes, outputTypes)

        triggerContract.setOwnerAddress(owner).setContractAddress(contractAddressBytes)
        val data = FunctionEncoder.encode(abiFn)
        // FunctionEncoder returns hex text, so it is converted to bytes before being packed as the
        // contract parameter.
        contract.setParameter(Any.pack(triggerContract.setData(ByteString.copyFrom(ByteUtils.hexToBytes(data))).build()))
        contract.type = Chain.Transaction.Contract.ContractType.TriggerSmartContract

        // Expiry is set 36,000,000 ms, ten hours, after the referenced block's timestamp, not
        // after the current time.
        val expiration = nowBlock.blockHeader.rawData.timestamp + 36000000
        val blockNumber = nowBlock.blockHeader.rawData.number
        val md = MessageDigest.getInstance("SHA-256")
        // The block id is recomputed as SHA-256 of the header raw data rebuilt from its hex
        // fields, and bytes 8 to 15 become ref_block_hash. Any field that differs from the real
        // header gives a reference that does not match that block.
        val digest = md.digest(
            Chain.BlockHeader.raw.newBuilder()
                .setNumber(nowBlock.blockHeader.rawData.number)
                .setTxTrieRoot(ByteString.copyFrom(ByteUtils.hexToBytes(nowBlock.blockHeader.rawData.txTrieRoot)))
                .setWitnessAddress(ByteString.copyFrom(ByteUtils.hexToBytes(nowBlock.blockHeader.rawData.witnessAddress)))
                .setParentHash(ByteString.copyFrom(ByteUtils.hexToBytes(nowBlock.blockHeader.rawData.parentHash)))
                .setVersion(nowBlock.blockHeader.rawData.version)
                .setTimestamp(nowBlock.blockHeader.rawData.timestamp)
                .build().toByteArray()
        )
        // Big-endian, so the last two bytes are the low 16 bits of the height: block 0x0123ABCD
        // gives 00 00 00 00 01 23 AB CD and ref bytes AB CD.
        val blockNumberBytes = ByteBuffer.allocate(8).putLong(blockNumber).array()
        val txRawBuilder = tx.rawDataBuilder.addContract(contract)
            .setTimestamp(System.currentTimeMillis())
            .setExpiration(expiration)
            .setFeeLimit(100000000L)
            .setRefBlockHash(ByteString.copyFrom(digest.copyOfRange(8, 16)))
        tx.rawData = txRawBuilder.setRefBlockBytes(ByteString.copyFrom(blockNumberBytes.copyOfRange(6, 8))).build()

        val unSignTx = tx.build()
        // The stored transaction must be the one that was hashed. Calling buildRequests again
        // replaces it, and older signatures will no longer match.
        unsignRawTx = unSignTx
        // The same digest instance is reused; digest() resets it, so this hash covers only the
        // serialized raw data of the stored transaction.
        val rawDataHash = md.digest(unSignTx.rawData.toByteArray())
        return arrayListOf(
            SignRequest(
                message = rawDataHash,
                scriptType = 2.toByte(),
                index = 0,
                change = false,
                uncompressedPubKey = publicKey
            )
        )
    }

    /** Attaches the first signature to the unsigned transaction and returns the serialized signed transaction. */
    fun buildSignedTransaction(vrs: ArrayList<EcdsaSignature>): ByteArray {
        val sig = vrs.first()
        // The signature is rebuilt as r, then s, then v as two hex digits, so v 27 gives 1B, and
        // the result is decoded back to bytes. Only the first entry is used, and an empty list
        // throws.
        val sigStr = ByteUtils.bytesToHex(sig.r + sig.s) + String.format("%02X", sig.v)
        return unsignRawTransaction().addSignature(ByteString.copyFrom(ByteUtils.hexToBytes(sigStr))).build().toByteArray()
    }

    /**
     * toBuilder gives a new builder on each call, so changes made by callers do not alter the
     * stored transaction.
     */
    fun unsignRawTransaction(): Chain.Transaction.Builder = unsignRawTx.toBuilder()
}
