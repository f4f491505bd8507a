/*
 * Turns transfer parameters into unsigned Ethereum transactions plus the Keccak-256 hash a signer
 * must sign. It then joins an externally produced r and s back onto that transaction for
 * broadcast. Each of the four build methods returns an EthSignResult holding the RawTransaction
 * and its signing hash. EIP-1559 builders put the chain id inside the transaction, while legacy
 * builders add it only while hashing, per EIP-155. recoverSignature finds v by matching recovered
 * keys against the signer's key, and signTransaction serializes the result, so the same
 * RawTransaction and chain id must flow through every step.
 */
package com.welrelin.fortvax.core.blockchain.eth

import org.web3j.abi.FunctionEncoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Bool
import org.web3j.abi.datatypes.Function
import org.web3j.crypto.ECDSASignature
import org.web3j.crypto.Hash
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.TransactionEncoder
import ethsign.EcdsaSignature
import ethsign.EthSignResult
import org.web3j.crypto.transaction.type.TransactionType
import app.uint.Uint256
import app.nfc.card.ByteUtils
import org.web3j.utils.Numeric
import org.web3j.rlp.RlpEncoder
import org.web3j.rlp.RlpList
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Stateless helpers for building Ethereum transactions and signatures.
 */
object EthSignUtil {

    // Recovers v from the r||s signature and builds an EcdsaSignature.
    // Returns an empty EcdsaSignature if the public key is blank or the key cannot be determined.
    @JvmStatic
    fun recoverSignature(
        rs: Pair<BigInteger, BigInteger>,
        hashMessage: ByteArray,
        uncompressedPubKey: String
    ): EcdsaSignature {
        if (uncompressedPubKey.isBlank()) return EcdsaSignature()

        // The hex key becomes an unsigned integer, so the match below is numeric and the string
        // must encode the same key bytes that Sign.recoverFromSignature yields; a leading zero
        // byte does not change the value.
        val expectedKey = BigInteger(1, ByteUtils.hexToBytes(uncompressedPubKey))
        val sig = ECDSASignature(rs.first, rs.second)
        var matchedRecId = -1

        // Each of the four recovery ids can yield a different candidate key, or null when that id
        // gives no valid point; the first id whose key equals the expected one is kept.
        for (i in 0 until 4) {
            val recovered = Sign.recoverFromSignature(i, sig, hashMessage)
            if (recovered != null && recovered == expectedKey) {
                matchedRecId = i
                break
            }
        }

        // No candidate matched, for example when r and s were made over a different hash or by a
        // different key.
        if (matchedRecId == -1) return EcdsaSignature()

        val ecdsaSig = EcdsaSignature()
        // recId 0 = v 27, recId 1 = v 28 (standard Ethereum convention)
        val v = (matchedRecId + 27).toByte()
        // Ids 2 and 3 would give v 29 and 30. BigInteger drops leading zeros, so r and s are
        // left-padded to exactly 32 bytes; an r below 2^248 would otherwise come out as 31 bytes.
        val r = Numeric.toBytesPadded(rs.first, 32)
        val s = Numeric.toBytesPadded(rs.second, 32)
        ecdsaSig.v = v
        ecdsaSig.r = r
        ecdsaSig.s = s
        return ecdsaSig
    }

    @JvmStatic
    fun buildEip1559Transfer(
        nonce: BigInteger,
        gasLimit: BigInteger,
        amount: BigInteger,
        toAddress: String,
        chainId: Long,
        maxPriorityFeePerGas: BigInteger,
        maxFeePerGas: BigInteger
    ): EthSignResult {
        // Here the chain id is part of the typed payload, so encoding without a chain id gives the
        // type byte followed by the RLP fields, and its Keccak-256 is the signing hash.
        val unsignedTx = RawTransaction.createEtherTransaction(
            chainId, nonce, gasLimit, toAddress, amount, maxPriorityFeePerGas, maxFeePerGas
        )
        val result = EthSignResult()
        result.unsignedRawTx = unsignedTx
        result.hash = Hash.sha3(TransactionEncoder.encode(unsignedTx))
        return result
    }

    @JvmStatic
    fun buildLegacyTransfer(
        nonce: BigInteger,
        gasPrice: BigInteger,
        gasLimit: BigInteger,
        amount: BigInteger,
        toAddress: String,
        chainId: Long
    ): EthSignResult {
        // The legacy transaction carries no chain id; encoding with chainId appends the EIP-155
        // fields chainId, 0, 0 so the hash is still bound to one chain, and signTransaction must
        // receive the same chainId.
        val unsignedTx = RawTransaction.createEtherTransaction(nonce, gasPrice, gasLimit, toAddress, amount)
        val result = EthSignResult()
        result.unsignedRawTx = unsignedTx
        result.hash = Hash.sha3(TransactionEncoder.encode(unsignedTx, chainId))
        return result
    }

    @JvmStatic
    fun buildErc20Transfer(
        nonce: BigInteger,
        gasLimit: BigInteger,
        amount: BigInteger,
        contractAddress: String,
        toAddress: String,
        chainId: Long,
        maxPriorityFeePerGas: BigInteger,
        maxFeePerGas: BigInteger
    ): EthSignResult {
        // The recipient and amount go into the transfer call data; the transaction itself is
        // addressed to the token contract and moves zero ether.
        val fields = listOf(
            Address(toAddress),
            Uint256(amount)
        )
        val outputs = listOf(object : TypeReference<Bool>() {})
        val abiFn = Function("transfer", fields, outputs)
        val functionData = FunctionEncoder.encode(abiFn)
        val unsignedTx = RawTransaction.createTransaction(
            chainId, nonce, gasLimit, contractAddress,
            BigInteger.ZERO, functionData, maxPriorityFeePerGas, maxFeePerGas
        )
        val result = EthSignResult()
        result.unsignedRawTx = unsignedTx
        result.hash = Hash.sha3(TransactionEncoder.encode(unsignedTx))
        return result
    }

    @JvmStatic
    fun buildLegacyErc20Transfer(
        nonce: BigInteger,
        gasPrice: BigInteger,
        gasLimit: BigInteger,
        amount: BigInteger,
        contractAddress: String,
        toAddress: String,
        chainId: Long
    ): EthSignResult {
        val fields = listOf(
            Address(toAddress),
            Uint256(amount)
        )
        val outputs = listOf(object : TypeReference<Bool>() {})
        val abiFn = Function("transfer", fields, outputs)
        val functionData = FunctionEncoder.encode(abiFn)
        val unsignedTx = RawTransaction.createTransaction(
            nonce, gasPrice, gasLimit, contractAddress, functionData
        )
        val result = EthSignResult()
        result.unsignedRawTx = unsignedTx
        result.hash = Hash.sha3(TransactionEncoder.encode(unsignedTx, chainId))
        return result
    }

    /** Builds the final signed raw transaction bytes ready for broadcast. */
    @JvmStatic
    fun signTransaction(
        unsignedTx: RawTransaction,
        chainId: Long,
        signature: Sign.SignatureData
    ): String {
        return if (unsignedTx.type == TransactionType.LEGACY) {
            // Converts the 27/28 v from recoverSignature into an EIP-155 v, v minus 27 plus
            // chainId*2+35; for chainId 1 and v 27 this gives 37.
            val sigWithV = TransactionEncoder.createEip155SignatureData(signature, chainId)
            val fields = TransactionEncoder.asRlpValues(unsignedTx, sigWithV)
            val encoded = RlpEncoder.encode(RlpList(fields))
            ByteUtils.bytesToHex(encoded, true)
        } else {
            val fields = TransactionEncoder.asRlpValues(unsignedTx, signature)
            val encoded = RlpEncoder.encode(RlpList(fields))
            // The typed envelope is one type byte followed by the RLP list, so the buffer needs
            // one byte more than the encoding.
            val buffer = ByteBuffer.allocate(1 + encoded.size)
            buffer.put(unsignedTx.type.rlpType)
            buffer.put(encoded)
            Numeric.toHexString(buffer.array())
        }
    }
}
