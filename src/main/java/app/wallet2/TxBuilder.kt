/*
 * Holds the state for two separate flows that build a transaction without witness data. In one,
 * addUtxo and addOutput collect candidates and a payment, selectUtxos greedily picks the largest
 * UTXOs and records the fee and whether change fits, and buildSettleTx turns that selection into a
 * SettleTx with optional change. selectUtxos must run first, since buildSettleTx reads
 * selectedUtxos, fee and hasChange. In the other, addSettleInput and addTxOutput fill inputs and
 * outputs directly and serializeTx checks the balance and writes raw bytes. Both flows share
 * txOutputs.
 */
package app.wallet2

import app.nfc.card.hexToBytes
import app.nfc.card.toLittleEndianBytes
import app.script.AddressType
import app.script.Utxo
import errors.InsufficientFundsException
import errors.InvalidStateException
import keys.AddressEntry
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Utils
import org.bitcoinj.core.VarInt
import java.io.ByteArrayOutputStream
import java.io.IOException

class TxBuilder(private val feeRate: Long) {

    private val utxos = ArrayList<Utxo>()
    private val extraInputs = ArrayList<TxInput>()
    /**
     * Filled by selectUtxos and read by buildSettleTx.
     */
    private val selectedUtxos = ArrayList<Utxo>()
    /**
     * Shared by both flows; selectUtxos and buildSettleTx use only the first entry as the payment.
     */
    private val txOutputs = ArrayList<TxOutput>()

    private val settleInputs = ArrayList<TxInput>()

    /**
     * Set by selectUtxos; when no change output fits it also absorbs the leftover, so inputs minus
     * outputs equals it.
     */
    private var fee = 0L
    private var hasChange = false

    fun addUtxo(utxo: Utxo) {
        utxos.add(utxo)
    }

    fun addOutput(address: String, amount: Long) {
        txOutputs.add(
            p2pkhOutput(address, amount)
        )
    }

    fun addSettleInput(fromSettleInput: TxInput) {
        settleInputs.add(fromSettleInput)
    }

    fun addTxOutput(fromSettleOutput: TxOutput) {
        txOutputs.add(fromSettleOutput)
    }

    /**
     * The fee argument is separate from the fee field set by selectUtxos; only settleInputs and
     * txOutputs are serialized.
     */
    fun serializeTx(fee: Long): ByteArray {
        val allInputsAmount = settleInputs.map {
            it.amount
        }.sum()

        val allOutputsAmount = fee + txOutputs.map {
            it.amount
        }.sum()

        // fee is the only gap allowed between total input and total output. Anything else
        // throws before any bytes are written.
        if (allInputsAmount != allOutputsAmount) {
            throw IllegalArgumentException("fatal ! tx-input not equal with all tx-output")
        }

        // Input amounts are checked above but not written; TxInput.serialize emits only the
        // outpoint, script and sequence.
        return ByteArrayOutputStream().apply {
            // version
            write(1.toLittleEndianBytes())

            // txIn
            write(VarInt(settleInputs.size.toLong()).encode())

            settleInputs.forEach {
                write(it.serialize())
            }

            // txOut
            write(VarInt(txOutputs.size.toLong()).encode())
            txOutputs.forEach {
                write(it.serialize())
            }

            // locktime
            write(0.toLittleEndianBytes())
        }.toByteArray()
    }

    fun selectUtxos(): Long {
        selectedUtxos.clear()

        // reset fee
        this.fee = 0L
        hasChange = false

        if (utxos.isEmpty()) {
            throw InsufficientFundsException()
        }

        if (txOutputs.isEmpty()) {
            throw InvalidStateException("Please add output point before")
        }

        // Only the first output is funded, so further outputs do not count toward the target.
        val target = txOutputs.first().amount
        // Descending order puts every UTXO of at most 1,000,000 after all larger ones, so the
        // skipped candidates never sit among the first count entries copied into selectedUtxos.
        val sorted: List<Utxo> = utxos.sortedWith(AmountDescComparator())

        var count = 0
        var allUtxosAmount = 0L

        for (inputCandidate in sorted) {
            if(inputCandidate.amount <= 1_000_000) {
                // skip small utxos
                continue
            }

            allUtxosAmount += inputCandidate.amount
            count += 1

            // try inputCandidate
            val txSize = count * TxInput.baseSize +
                    // one output
                    1 * TxOutput.baseSize +
                    count * INPUT_BYTES

            var txFee = feeRate * txSize

            val maybeResidue = allUtxosAmount - (target + txFee)

            // An exact match needs no change output, so hasChange stays false.
            if (maybeResidue == 0L) {
                // special case, no residual money !!!
                for (i in 0 until count) {
                    selectedUtxos.add(sorted[i])
                }

                this.fee = txFee
                return txFee
            } else if (maybeResidue < 0) {
                // failed
            } else {
                // --> change
                txFee += feeRate * TxOutput.baseSize
                val residue = allUtxosAmount - (target + txFee)

                // With no spendable UTXO left to pay for the change, the residue goes to the fee.
                if (residue >= 0 || count == sorted.count { it.amount > 1_000_000 }) {
                    // success, a change when the residue pays for it
                    hasChange = residue >= 0

                    for (i in 0 until count) {
                        selectedUtxos.add(sorted[i])
                    }

                    // Without change the fee is everything above the target: 2,000,000 in,
                    // 1,997,700 target and feeRate 10 give residue -130 and a fee of 2,300.
                    this.fee = if (hasChange) txFee else allUtxosAmount - target
                    return this.fee
                }
            }

            // Records the latest estimate so the exception below carries it; it stays 0 if every
            // UTXO was skipped as small.
            this.fee = txFee

            // go next
        }

        // failed
        throw InsufficientFundsException(fee)
    }

    /**
     * build a tx
     * */
    fun buildSettleTx(changePublicKey: AddressEntry): SettleTx {
        // Requires a prior successful selectUtxos; that call's selection, fee and hasChange are
        // reused as they are.
        if (selectedUtxos.isEmpty()) {
            throw InsufficientFundsException()
        }

        if (txOutputs.isEmpty()) {
            throw InvalidStateException("Please add output point before")
        }

        val allUtxosAmount = selectedUtxos.map {
            it.amount
        }.sum()

        val singleInputs = ArrayList<TxInput>()
        selectedUtxos.onEach {
            singleInputs.add(
                TxInput(
                    amount = it.amount,
                    refTxHash = it.txId.hexToBytes(),
                    refTxIndex = it.height,
                    refPkScript = it.address.hexToBytes(),
                    type = AddressType.P2PKH
                )
            )
        }

        val singleOutputs = ArrayList<TxOutput>()
        txOutputs.first().let { tx ->
            singleOutputs.add(
                TxOutput(
                    amount = tx.amount,
                    pkScript = tx.pkScript,
                    type = tx.type
                )
            )
        }

        if (hasChange) {
            // Selected total minus payment and recorded fee, the same residue selectUtxos computed
            // when it set hasChange.
            val residue = allUtxosAmount - (singleOutputs[0].amount + fee)
            singleOutputs.add(
                p2pkhOutput(
                    AddressUtil.toAddress(changePublicKey.compressedKey.hexToBytes()), residue
                )
            )

            return SettleTx(
                singleInputs, singleOutputs, changePublicKey
            )
        } else {
            // we burn residue
            return SettleTx(
                singleInputs, singleOutputs, null
            )
        }
    }

    /**
     * Transaction to be signed; changeKey is set only when a change output was added.
     */
    class SettleTx(
        val txInputs: ArrayList<TxInput>,
        val txOutputs: ArrayList<TxOutput>,
        val changeKey: AddressEntry? = null,
    ) {
        /**
         * The copy gets new input and output objects around the same byte arrays, and its
         * changeKey is left at the default null.
         */
        fun copy(): SettleTx {
            val inputs = ArrayList<TxInput>()
            val outputs = ArrayList<TxOutput>()

            for (input in txInputs) {
                TxInput(
                    input.amount,
                    input.refTxHash,
                    input.refTxIndex,
                    signatureScript = input.signatureScript,
                    refPkScript = input.refPkScript,
                    type = input.type
                ).let {
                    inputs.add(it)
                }
            }

            for (output in txOutputs) {
                TxOutput(
                    output.amount, output.pkScript, output.type
                ).let {
                    outputs.add(it)
                }
            }

            return SettleTx(inputs, outputs)
        }
    }

    private fun p2pkhOutput(address: String, amount: Long) = run {
        // The decoded address must hold at least 21 bytes or copyOfRange throws; the version byte
        // is dropped and anything after the 20-byte hash is ignored.
        val cleanAddress = Base58.decode(address)

        // build a script
        val script = ByteArrayOutputStream().apply {
            // OP_DUP
            write(0x76)
            // OP_HASH160
            write(0xa9)

            // push 20 bytes public key hash
            write(20)
            write(cleanAddress.copyOfRange(1, 21))

            // OP_EQUALVERIFY
            write(0x88)

            // OP_CHECKSIG
            write(0xac)
        }.toByteArray()

        TxOutput(amount, script, AddressType.P2PKH)
    }

    class TxInput(
        val amount: Long,
        val refTxHash: ByteArray,
        val refTxIndex: Int,
        var signatureScript: ByteArray = byteArrayOf(),
        val refPkScript: ByteArray = byteArrayOf(),
        val type: AddressType
    ) {
        companion object {
            val baseSize: Long
                get() = BASE_SIZE.toLong()

            private const val BASE_SIZE = 40 + 1 + 8 + 8 + 8
        }

        @Throws(IOException::class)
        fun serialize() = ByteArrayOutputStream().apply {
            // refTxHash is held in the reverse of wire byte order, so it is flipped before
            // writing; the four 0xFF bytes after the script are the sequence number.
            write(Utils.reverseBytes(refTxHash))
            write(refTxIndex.toLittleEndianBytes())
            write(VarInt(signatureScript.size.toLong()).encode())
            write(signatureScript)
            write(byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()))
        }.toByteArray()

        /**
         * Arrays are compared by content, so inputs built from equal bytes are equal and hash
         * alike.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TxInput) return false

            if (amount != other.amount) return false
            if (!refTxHash.contentEquals(other.refTxHash)) return false
            if (refTxIndex != other.refTxIndex) return false
            if (!signatureScript.contentEquals(other.signatureScript)) return false
            if (!refPkScript.contentEquals(other.refPkScript)) return false
            return type == other.type
        }

        override fun hashCode(): Int {
            var result = amount.hashCode()
            result = 31 * result + refTxHash.contentHashCode()
            result = 31 * result + refTxIndex.hashCode()
            result = 31 * result + signatureScript.contentHashCode()
            result = 31 * result + refPkScript.contentHashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        override fun toString(): String {
            return "FVBTCInput(amount=$amount, refTxHash=${refTxHash.contentToString()}, refTxIndex=$refTxIndex" +
                    ", signatureScript=${signatureScript.contentToString()}, refPkScript=${refPkScript.contentToString()}" +
                    ", type=$type)"
        }

    }

    /**
     * Value and locking script of one output; type is carried along but not serialized.
     */
    class TxOutput(
        val amount: Long,
        val pkScript: ByteArray,
        val type: AddressType
    ) {
        companion object {
            val baseSize: Long
                get() = BASE_SIZE

            private const val BASE_SIZE = 35L
        }

        @Throws(IOException::class)
        fun serialize() = ByteArrayOutputStream().apply {
            write(amount.toLittleEndianBytes())
            write(VarInt(pkScript.size.toLong()).encode())
            write(pkScript)
        }.toByteArray()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TxOutput) return false

            if (amount != other.amount) return false
            if (!pkScript.contentEquals(other.pkScript)) return false
            return type == other.type
        }

        override fun hashCode(): Int {
            var result = amount.hashCode()
            result = 31 * result + pkScript.contentHashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        override fun toString(): String {
            return "FVBTCOutput(amount=$amount, pkScript=${pkScript.contentToString()}, type=$type)"
        }

    }

    class AmountDescComparator : Comparator<Utxo> {
        /**
         * Swapped arguments make larger amounts sort first; equal amounts keep their relative
         * order because sortedWith is stable.
         */
        override fun compare(first: Utxo, second: Utxo) = compareValues(second.amount, first.amount)
    }

    companion object {
        // bytes
        private const val OVERHEAD_BYTES: Long = 32
        /**
         * Per-input bytes added to TxInput.baseSize in the size estimate of selectUtxos.
         */
        private const val INPUT_BYTES: Long = 108
        private const val MARKER_BYTES: Long = 2
    }
}
