/*
 * Collects unspent outputs and payment outputs, picks enough UTXOs to pay the first output plus an
 * estimated fee, and turns the result into inputs and outputs or a raw segwit transaction. The
 * intended order is to add UTXOs and at least one output, call selectUtxos(feeRate), then call
 * buildTxPlan, whose change output depends on the hasChange and fee state that selectUtxos leaves
 * behind. buildRawTx works separately: it serializes only the inputs and outputs passed to
 * addTxInput and addTxOutput. The nested TxInput and TxOutput classes hold the wire serialization
 * and the fixed size constants that the fee estimate uses.
 */
package bitcoin

import errors.InsufficientFundsException2
import errors.InvalidStateException as NoOutputException
import app.nfc.card.hex2ByteArray
import app.nfc.card.toLittleEndianBytes
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Bech32
import org.bitcoinj.core.Utils
import org.bitcoinj.core.VarInt
import keys.AddressEntry
import java.io.ByteArrayOutputStream
import java.util.Comparator

class TxBuilder {
    /**
     * Set by selectUtxos; tells buildTxPlan whether to append a change output.
     */
    private var hasChange = false
    /**
     * Fee from the last selectUtxos run; buildTxPlan subtracts it when sizing the change amount.
     */
    private var fee = 0L
    /**
     * Candidate coins; selectUtxos copies a prefix of them, sorted by amount, into selectedUtxos.
     */
    private val utxos: ArrayList<Utxo> = arrayListOf()
    private val selectedUtxos: ArrayList<Utxo> = arrayListOf()
    /**
     * selectUtxos and buildTxPlan treat only the first entry as the payment, while buildRawTx
     * serializes every entry.
     */
    private val txOutputs: ArrayList<TxOutput> = arrayListOf()

    /**
     * Filled only by addTxInput and read only by buildRawTx, never by selection.
     */
    private val txInputs: ArrayList<TxInput> = arrayListOf()

    fun addUtxo(utxo: Utxo) {
        this.utxos.add(utxo)
    }

    fun addTxInput(fromSettleInput: TxInput) {
        txInputs.add(fromSettleInput)
    }

    fun addTxOutput(fromSettleOutput: TxOutput) {
        txOutputs.add(fromSettleOutput)
    }

    fun addP2pkhOutput(address: String, amount: Long) {
        // decodeChecked verifies and strips the checksum; byte 0 is the version prefix and bytes 1
        // through 20 are the hash placed in OP_DUP OP_HASH160 <push 20> hash OP_EQUALVERIFY
        // OP_CHECKSIG.
        val addressBytes = Base58.decodeChecked(address)
        val scriptBytes = ByteArrayOutputStream()
        scriptBytes.write(0x76)
        scriptBytes.write(0xA9)
        scriptBytes.write(0x14)
        scriptBytes.write(addressBytes.copyOfRange(1, 21))
        scriptBytes.write(0x88)
        scriptBytes.write(0xAC)
        txOutputs.add(
            TxOutput(
                amount = amount, pkScript = scriptBytes.toByteArray(), type = LtcAddressType.P2PKH
            )
        )
    }

    fun addP2wpkhOutput(address: String, amount: Long) {
        // Bech32 data comes in 5-bit groups; groups 1 to 32 are regrouped to 8 bits and written
        // after OP_0 and a 20-byte push.
        val decodedAddress = Bech32.decode(address)
        val data = decodedAddress.data.copyOfRange(1, 33)
        val witnessProgram =
            BitcoinCodec.convertBits(data, 0, decodedAddress.data.size - 1, 5, 8, true)
        val scriptOutput = ByteArrayOutputStream().also {
            it.write(0x00)
            it.write(0x14)
            it.write(witnessProgram)
        }.toByteArray()

        txOutputs.add(
            TxOutput(
                amount = amount, pkScript = scriptOutput, type = LtcAddressType.P2WPKH
            )
        )
    }

    /**
     * The appended output comes from createP2shP2wpkhOutput, so its script is OP_HASH160 <push 20>
     * followed by bytes 1 through 20 of the decoded address and then OP_EQUAL.
     */
    fun addP2shOutput(address: String, amount: Long) {
        val scriptBytes = ByteArrayOutputStream()
        val addressBytes = Base58.decodeChecked(address)
        scriptBytes.write(0xA9)
        scriptBytes.write(0x14)
        scriptBytes.write(addressBytes.copyOfRange(1, addressBytes.size))
        scriptBytes.write(0x87)

        txOutputs.add(
            createP2shP2wpkhOutput(address, amount)
        )
    }


    /**
     * Builds OP_HASH160 <push 20> hash OP_EQUAL from bytes 1 through 20 of the Base58Check-decoded
     * address; buildTxPlan also uses it for the change output.
     */
    fun createP2shP2wpkhOutput(address: String, amount: Long): TxOutput {
        val scriptBytes = ByteArrayOutputStream()
        val addressBytes = Base58.decodeChecked(address)
        scriptBytes.write(0xA9)
        scriptBytes.write(0x14)
        scriptBytes.write(addressBytes.copyOfRange(1, 21))
        scriptBytes.write(0x87)

        val pkScript = scriptBytes.toByteArray()

        return TxOutput(
            amount = amount, pkScript = pkScript, type = LtcAddressType.P2SH_P2WPKH
        )
    }

    // Sorts UTXOs by amount, largest first
    internal class UtxoComparator : Comparator<Utxo> {
        /**
         * Arguments are swapped so that larger amounts sort first; equal amounts return 0 and,
         * because sortedWith is stable, keep their order from utxos.
         */
        override fun compare(o1: Utxo, o2: Utxo): Int {
            return compareValues(o2.amount, o1.amount)
        }

    }

    /**
     * Greedily adds the largest UTXOs one at a time until they cover the first output's amount
     * plus the fee for that many inputs, and returns the fee. Each call clears the previous
     * selection and leaves fee and hasChange set for buildTxPlan. It throws
     * InsufficientFundsException2 when there are no UTXOs, or when all of them together cannot
     * cover the amount plus fee; in that second case the exception carries the last estimated fee.
     */
    fun selectUtxos(feeRate: Long): Long {
        var fee = 0L

        selectedUtxos.clear()
        this.fee = fee
        this.hasChange = false


        if (utxos.isEmpty()) {
            throw InsufficientFundsException2()
        }

        if (txOutputs.isEmpty()) {
            throw NoOutputException("Please add output point before")
        }

        val sendingAmount = this.txOutputs[0].amount
        val sortedUtxos = utxos.sortedWith(UtxoComparator())
        var utxosAmount = 0L
        var numberOfInputs = 0
        for (utxo in sortedUtxos) {
            utxosAmount += utxo.amount
            numberOfInputs += 1

            // Weight estimate for n inputs and one output. With n = 1 it is 65*4 + 35*4 + 2 + 32 +
            // 108 = 542, which gives 135 vbytes after integer division, so fee = 1350 at feeRate
            // 10.
            val weight = TxInput.size() * 4 * numberOfInputs +
                    TxOutput.size() * 4 + 2 + 8 * 4 + (108 * numberOfInputs)
            val vbytes = weight / 4
            fee = vbytes * feeRate

            // Case: Total UTXOs amount equals (sending amount + network fee)
            // => no need to add change output.

            val changeAmount = utxosAmount - (sendingAmount + fee)

            // Exact match: the first numberOfInputs sorted UTXOs are selected and no change output
            // is planned.
            if (changeAmount == 0L) {
                for (i in 0 until numberOfInputs) {
                    selectedUtxos.add(sortedUtxos[i])
                }

                this.fee = fee
                return fee
            }

            // Case: Total UTXOs amount less than [ (sending amount + network fee) ]
            // => so we need to add more UTXOs
            if (changeAmount < 0) {
                this.fee = fee
                continue
            }

            // Case: Total UTXOs amount bigger than [ (sending amount + network fee) ]
            // => so we need to add change output and check that the amount still covers the higher fee
            val nextWeight = weight + TxOutput.size() * 4
            // A change output adds 35*4 to the weight. In the n = 1 example, 542 becomes 682,
            // which is 170 vbytes and a fee of 1700 at feeRate 10, so the leftover must now reach
            // 1700 instead of 1350.
            val nextVbytes = nextWeight / 4
            val nextFee = nextVbytes * feeRate
            val nextChangeAmount = utxosAmount - (sendingAmount + nextFee)
            // If the leftover cannot pay the larger fee, another input is added instead of
            // dropping the change; with no UTXO left, the leftover goes to the fee.
            if (nextChangeAmount < 0 && numberOfInputs < sortedUtxos.size) {
                this.fee = nextFee
                continue
            }

            // On the last UTXO, if the change cannot pay nextFee, hasChange stays false and the
            // whole leftover becomes the fee. For example, with inputs of 10,000 and sending
            // 8,500, the change is 150 at fee 1350 but -200 at fee 1700, so the fee becomes 1,500.
            this.hasChange = nextChangeAmount >= 0
            for (i in 0 until numberOfInputs) {
                selectedUtxos.add(sortedUtxos[i])
            }

            this.fee = if (hasChange) nextFee else utxosAmount - sendingAmount
            return this.fee

        }


        // Reached only when all UTXOs together stay short of the sending amount plus the fee.
        throw InsufficientFundsException2(this.fee)
    }

    /**
     * Serializes in segwit layout: version, marker and flag, inputs, outputs, one witness per
     * input, then locktime. The fee argument is used only in the balance check and is never
     * written.
     */
    fun buildRawTx(fee: Long): ByteArray {
        var txInputsAmount = 0L
        txInputs.map {
            txInputsAmount += it.amount
        }

        var txOutputsAmount = fee
        txOutputs.map {
            txOutputsAmount += it.amount
        }

        // Inputs must equal the listed outputs plus fee exactly.
        require(txInputsAmount == txOutputsAmount) { "fatal ! tx-input not equal with all tx-output" }

        val signedTx = ByteArrayOutputStream()
        val version = 1
        signedTx.write(version.toLittleEndianBytes())
        // segwit marker and flag
        signedTx.write(0x00)
        signedTx.write(0x01)
        signedTx.write(VarInt(txInputs.size.toLong()).encode())
        txInputs.forEach {
            signedTx.write(it.serialize())
        }
        signedTx.write(VarInt(txOutputs.size.toLong()).encode())
        txOutputs.forEach {
            signedTx.write(it.serialize())
        }

        txInputs.forEach {
            // Each witness is preceded by a stack-item count of 2, so the witness bytes must
            // already hold two length-prefixed items.
            signedTx.write(0x02)
            signedTx.write(it.witness)
        }

        signedTx.write(0x00.toLittleEndianBytes()) // locktime
        return signedTx.toByteArray()

    }

    /**
     * Result of buildTxPlan, with the payment output first and the change output second when there
     * is one.
     */
    class TxPlan(
        val txInputs: ArrayList<TxInput>,
        val txOutputs: ArrayList<TxOutput>,
    )

    /**
     * Turns selectedUtxos into P2SH_P2WPKH inputs and copies the first output. selectUtxos must
     * run first, and this throws if it selected nothing or if no output exists.
     */
    fun buildTxPlan(changePublicKey: AddressEntry): TxPlan {
        if (selectedUtxos.isEmpty()) {
            throw InsufficientFundsException2()
        }

        if (txOutputs.isEmpty()) {
            throw NoOutputException("Please add output point before")
        }

        var totalAmount = 0L
        val txIn = arrayListOf<TxInput>()
        selectedUtxos.forEach { utxo ->
            val input = TxInput(
                amount = utxo.amount,
                refTxHash = utxo.txHash.hex2ByteArray(),
                refTxIndex = utxo.txIndex,
                refPkScript = utxo.scriptHex.hex2ByteArray(),
                type = LtcAddressType.P2SH_P2WPKH,
            )

            txIn.add(input)
            totalAmount += input.amount
        }

        val txOut = arrayListOf<TxOutput>()
        val sendingInfo = txOutputs[0]
        txOut.add(
            TxOutput(
                sendingInfo.amount,
                sendingInfo.pkScript, sendingInfo.type
            )
        )

        if (hasChange) {

            // Uses the fee stored by selectUtxos, which is nextFee in the change case, so inputs
            // minus outputs equals that fee.
            val changeAmount = totalAmount - (sendingInfo.amount + fee)
            // Change goes to the P2SH address derived from the entry's compressed public key.
            val changeAddress =
                BitcoinCodec.p2shAddress(changePublicKey.compressedKey.hex2ByteArray())
            val changeOutput = createP2shP2wpkhOutput(changeAddress, changeAmount)

            txOut.add(changeOutput)
        }

        return TxPlan(txIn, txOut)
    }

    class TxOutput(
        val amount: Long, val pkScript: ByteArray, val type: LtcAddressType,
    ) {
        /**
         * Writes the amount as little-endian bytes, then the VarInt script length, then the
         * script.
         */
        fun serialize(): ByteArray {
            val signedOutput = ByteArrayOutputStream()
            signedOutput.write(amount.toLittleEndianBytes())
            signedOutput.write(VarInt(pkScript.size.toLong()).encode())
            signedOutput.write(pkScript)
            return signedOutput.toByteArray()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TxOutput) return false

            if (amount != other.amount) return false
            // the script array is compared by content, as hashCode hashes it
            if (!pkScript.contentEquals(other.pkScript)) return false
            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            var result = amount.hashCode()
            result = 31 * result + pkScript.contentHashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        override fun toString(): String {
            return "FVLTCOutput(amount=" + amount + ", pkScript=" + pkScript.contentToString() + ", type=" + type + ")"
        }


        companion object {
            /**
             * Per-output size that selectUtxos counts four times in the weight for each output.
             */
            private const val outputSize = 35L

            @JvmStatic
            fun size(): Long {
                return outputSize
            }
        }
    }

    class TxInput(
        val amount: Long,
        val refTxHash: ByteArray,
        val refTxIndex: Int,
        val signatureScript: ByteArray = ByteArray(0),
        val refPkScript: ByteArray = ByteArray(0),
        val witness: ByteArray = ByteArray(0),
        val type: LtcAddressType,
    ) {
        /**
         * Writes the reversed outpoint hash, the little-endian index, the VarInt-prefixed
         * signatureScript and then the sequence. amount, refPkScript and witness are not written
         * here; buildRawTx writes the witness after all outputs.
         */
        fun serialize(): ByteArray {
            val signedInput = ByteArrayOutputStream()

            signedInput.write(Utils.reverseBytes(refTxHash))
            signedInput.write(refTxIndex.toLittleEndianBytes())
            signedInput.write(VarInt(signatureScript.size.toLong()).encode())
            signedInput.write(signatureScript)
            // sequence
            signedInput.write(byteArrayOf(0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte()))
            return signedInput.toByteArray()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TxInput) return false

            if (amount != other.amount) return false
            // array fields are compared by content, as hashCode hashes them
            if (!refTxHash.contentEquals(other.refTxHash)) return false
            if (refTxIndex != other.refTxIndex) return false
            if (!signatureScript.contentEquals(other.signatureScript)) return false
            if (!refPkScript.contentEquals(other.refPkScript)) return false
            if (!witness.contentEquals(other.witness)) return false
            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            var result = amount.hashCode()
            result = 31 * result + refTxHash.contentHashCode()
            result = 31 * result + refTxIndex.hashCode()
            result = 31 * result + signatureScript.contentHashCode()
            result = 31 * result + refPkScript.contentHashCode()
            result = 31 * result + witness.contentHashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        override fun toString(): String {
            return "FVLTCInput(amount=" + amount + ", refTxHash=" + refTxHash.contentToString() +
                    ", refTxIndex=" + refTxIndex + ", signatureScript=" + signatureScript.contentToString() +
                    ", refPkScript=" + refPkScript.contentToString() + ", witness=" + witness.contentToString() +
                    ", type=" + type + ")"
        }

        companion object {
            /**
             * Per-input size that selectUtxos multiplies by 4 for each input, plus 108 more weight
             * per input.
             */
            private const val inputSize = 65L

            @JvmStatic
            fun size(): Long {
                return inputSize
            }
        }

    }

}
