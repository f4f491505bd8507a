/*
 * Collects spendable coins and destination outputs, chooses which coins fund the first output
 * under a fee estimate, and serializes a segregated-witness transaction. Callers add coins with
 * addUtxo and at least one output, with the payee first, then call selectCoins with a fee rate.
 * That call fills selectedUtxos, fee and hasChange, which build then reads to return fresh input
 * and output lists plus an optional change output. serialize works instead on the inputs and
 * outputs lists filled through addInput, addOutput and the add*Output methods, and requires their
 * amounts to balance against the given fee.
 */
package app.script

import app.nfc.card.ByteUtils
import errors.InsufficientFundsException
import errors.InvalidStateException
import java.io.ByteArrayOutputStream
import java.io.IOException
import keys.AddressEntry
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Bech32
import org.bitcoinj.core.Utils
import org.bitcoinj.core.VarInt

class TransactionBuilder {

    companion object {
        /**
         * Per-input term in the fee estimate (148 - 40 = 108), added without the factor of 4
         * before the sum is divided by 4.
         */
        private val INPUT_OVERHEAD: Long = 148 - 40

        /**
         * Fixed term for the transaction's base fields in the fee estimate, also added unscaled
         * before dividing by 4.
         */
        private val TX_OVERHEAD: Long = 32

        /**
         * Fee-estimate term for the two segwit marker and flag bytes that serialize writes.
         */
        private val MARKER_SIZE: Long = 2
    }

    /**
     * Candidate coins; selectCoins sorts a copy, so this list keeps its insertion order.
     */
    private val utxos = ArrayList<Utxo>()
    private val spentUtxos = ArrayList<Utxo>()
    /**
     * Filled by selectCoins with the largest coins needed to cover the payee; cleared on each call
     * and read by build.
     */
    private val selectedUtxos = ArrayList<Utxo>()

    private var hasChange = false // true when build() adds a change output

    /**
     * Fee chosen by the last selectCoins call; build subtracts it when computing change.
     */
    private var fee = 0L

    //  index 0 is payee account
    private val outputs = ArrayList<TxOutput>()
    /**
     * Only addInput fills this list, and serialize reads it; build returns its own list instead.
     */
    private val inputs = ArrayList<TxInput>()

    fun addUtxo(utxo: Utxo) {
        utxos.add(utxo)
    }

    fun addP2wpkhOutput(address: String, amount: Long) {
        val decodedAddress = Bech32.decode(address)
        // Bech32 data arrives as 5-bit groups whose first entry is the witness version, so the
        // range starts at 1 and the groups are repacked into 8-bit bytes.
        val program = decodedAddress.data.copyOfRange(1, 33)
        val witnessProgram = AddressUtils.convertBits(program, 0, decodedAddress.data.size - 1, 5, 8, true)
        val scriptOutput = ByteArrayOutputStream()
        // Version-0 witness script: OP_0 followed by a push of 20 bytes for the key hash.
        scriptOutput.write(0x00)
        scriptOutput.write(20)
        scriptOutput.write(witnessProgram)
        this.outputs.add(TxOutput(amount, scriptOutput.toByteArray(), AddressType.P2WPKH))
    }

    /**
     * transaction output
     */
    fun addP2shOutput(address: String, amount: Long) {
        val output = ByteArrayOutputStream()
        // Decode the P2SH
        val scriptHash = Base58.decodeChecked(address)
        output.write(0xa9) // OP_HASH160
        output.write(0x14)
        output.write(scriptHash.copyOfRange(1, scriptHash.size))
        output.write(0x87) // OP_EQUAL
        outputs.add(buildP2shP2wpkhOutput(address, amount))
    }

    fun addP2pkhOutput(address: String, amount: Long) {
        val pubkeyHash = Base58.decodeChecked(address)
        val output = ByteArrayOutputStream()
        output.write(0x76) // OP_DUP
        output.write(0xa9) // OP_HASH160
        output.write(0x14)
        // Drops the Base58Check version byte and keeps the 20-byte public key hash.
        output.write(pubkeyHash.copyOfRange(1, 21))
        output.write(0x88) // OP_EQUALVERIFY
        output.write(0xac) // OP_CHECKSIG
        outputs.add(TxOutput(amount, output.toByteArray(), AddressType.P2PKH))
    }

    fun addInput(fromSettleInput: TxInput) {
        inputs.add(fromSettleInput)
    }

    fun addOutput(fromSettleOutput: TxOutput) {
        outputs.add(fromSettleOutput)
    }

    /**
     * Amount in satoshis with its locking script; the type tags which address form the script was
     * built for.
     */
    class TxOutput(
        val amount: Long,
        val pkScript: ByteArray,
        val type: AddressType
    ) {
        companion object {
            /**
             * Estimated output size of 8 + 1 + 25 + 1 = 35 bytes, used only in the selectCoins fee
             * estimate.
             */
            val OUTPUT_SIZE: Long = 8 + 1 + 25 + 1
        }

        @Throws(IOException::class)
        fun serialize(): ByteArray {
            val outs = ByteArrayOutputStream()
            outs.write(ByteUtils.longToLittleEndianBytes(amount))
            outs.write(VarInt(pkScript.size.toLong()).encode())
            outs.write(pkScript)
            return outs.toByteArray()
        }

        /**
         * Compares arrays by content, because array equality would only match the same instance;
         * hashCode hashes the same fields the same way.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TxOutput) return false

            if (amount != other.amount) return false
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
            return "FVBTCOutput(amount=$amount, pkScript=${pkScript.contentToString()}, type=$type)"
        }

    }

    class TxInput(
        val amount: Long,
        val refTxHash: ByteArray,
        val refTxIndex: Int,
        private val signatureScript: ByteArray = ByteArray(0),
        val refPkScript: ByteArray = ByteArray(0),
        val witness: ByteArray = ByteArray(0),
        val type: AddressType
    ) {

        companion object {
            /**
             * Estimated per-input size, multiplied by 4 in the selectCoins fee estimate.
             */
            val INPUT_SIZE: Long = 65
        }

        @Throws(IOException::class)
        fun serialize(): ByteArray {
            val ins = ByteArrayOutputStream()
            ins.write(Utils.reverseBytes(refTxHash))
            ins.write(ByteUtils.intToLittleEndianBytes(refTxIndex))
            ins.write(VarInt(signatureScript.size.toLong()).encode())
            ins.write(signatureScript)
                ins.write(byteArrayOf(0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte()))
            return ins.toByteArray()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TxInput) return false

            if (amount != other.amount) return false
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
            return "FVBTCInput(amount=$amount, refTxHash=${refTxHash.contentToString()}, refTxIndex=$refTxIndex, signatureScript=${signatureScript.contentToString()}, refPkScript=${refPkScript.contentToString()}, witness=${witness.contentToString()}, type=$type)"
        }
    }


    private fun hexToBytes(hex: String): ByteArray {
        return ByteUtils.hexToBytes(hex)
    }

    private class UtxoAmountComparator : Comparator<Utxo> {
        override fun compare(o1: Utxo, o2: Utxo): Int {
            // Arguments are swapped so that sorting puts the largest amount first.
            return compareValues(o2.amount, o1.amount)
        }
    }


    fun serialize(fee: Long): ByteArray {
        var inputTotalAmount = 0L
        // Starting the output total at the fee means inputs must equal outputs plus fee exactly;
        // for example, inputs of 13000 pass against outputs of 10380 with a fee of 2620.
        var outputTotalAmount = fee
        inputs.forEach {
            inputTotalAmount += it.amount
        }
        outputs.forEach {
            outputTotalAmount += it.amount
        }
        if (inputTotalAmount != outputTotalAmount){
            throw IllegalArgumentException("fatal ! tx-input not equal with all tx-output")
        }

        val output = ByteArrayOutputStream()
        // Version 1, then the segwit marker 0x00 and flag 0x01 that signal a witness section after
        // the outputs.
        output.write(ByteUtils.intToLittleEndianBytes(1))
        output.write(0)
        output.write(1)

        output.write(VarInt(inputs.size.toLong()).encode())
        inputs.forEach {
            output.write(it.serialize())
        }

        output.write(VarInt(outputs.size.toLong()).encode())
        outputs.forEach {
            output.write(it.serialize())
        }

        // One witness entry per input in input order, each prefixed with the item count 2 before
        // that input's stored witness bytes.
        for (input in inputs) {
            output.write(2)
            output.write(input.witness)
        }

        // A lock time of zero ends the transaction.
        output.write(ByteUtils.intToLittleEndianBytes(0))
        return output.toByteArray()
    }

    @Throws(IOException::class)
    fun buildP2shP2wpkhOutput(address: String, amount: Long): TxOutput {
        val output = ByteArrayOutputStream()
        // Decode the P2SH
        val scriptHash = Base58.decodeChecked(address)
        output.write(0xa9) // OP_HASH160
        output.write(0x14)
        // Skips the Base58Check version byte and keeps the 20-byte script hash.
        output.write(scriptHash.copyOfRange(1, 21))
        output.write(0x87) // OP_EQUAL
        return TxOutput(amount, output.toByteArray(), AddressType.P2SH_P2WPKH)
    }


    /**
     * Adds coins from largest to smallest until they cover the first output plus an estimated fee,
     * trying first without and then with a change output, and returns the chosen fee or throws
     * when all coins fall short.
     */
    fun selectCoins(feeRate : Long): Long {
        selectedUtxos.clear()
        fee = 0L
        hasChange = false
        if (utxos.isEmpty()) {
            throw InsufficientFundsException()
        }
        if (this.outputs.isEmpty()) {
            throw InvalidStateException("Please add output point before")
        }

        // Only the first output's amount is funded; other outputs do not enter the estimate.
        val amount = this.outputs[0].amount
        val sortedUtxos = utxos.sortedWith(UtxoAmountComparator())
        var totalAmountRemain = 0L

        var nOfSelectedUtxos = 0

        for (utxo in sortedUtxos) {
            totalAmountRemain += utxo.amount
            ++nOfSelectedUtxos
            // try
            val fee = (nOfSelectedUtxos * TxInput.INPUT_SIZE * 4 + 1 * TxOutput.OUTPUT_SIZE * 4 + TX_OVERHEAD + MARKER_SIZE +  nOfSelectedUtxos * INPUT_OVERHEAD) / 4 * feeRate
            val amountChangeWithoutPayee = totalAmountRemain - (amount + fee)
            // An exact match needs no change output, so hasChange stays false.
            if (amountChangeWithoutPayee == 0L) {
                for (i in 0 until nOfSelectedUtxos) {
                    this.selectedUtxos.add(sortedUtxos[i])
                }
                this.fee = fee
                return fee
            }
            if (amountChangeWithoutPayee < 0L) {
                // try add input , because it not balance
                // total amount in inputs < amount payee
                this.fee = fee
                // Still short; the fee is kept so the final exception can report the latest
                // estimate.
                continue
            } else {
                // try add output before
                val fee  = (nOfSelectedUtxos * TxInput.INPUT_SIZE * 4 + 2 * TxOutput.OUTPUT_SIZE * 4 + TX_OVERHEAD + MARKER_SIZE +  nOfSelectedUtxos * INPUT_OVERHEAD) / 4 * feeRate
                val amountChangeWithPayee = totalAmountRemain - (amount + fee)
                // With no coin left to pay for the change output, the leftover goes to the fee.
                if (amountChangeWithPayee >= 0L || nOfSelectedUtxos == sortedUtxos.size) {
                    hasChange = amountChangeWithPayee >= 0L
                    for (i in 0 until nOfSelectedUtxos) {
                        this.selectedUtxos.add(sortedUtxos[i])
                    }
                    // Without change, the fee absorbs the whole surplus; for example, 13000
                    // selected for a 10000 payee gives a fee of 3000.
                    this.fee = if (hasChange) fee else totalAmountRemain - amount
                    return this.fee
                } else {
                    this.fee = fee
                }
            }
        }

        // Reached only when even all coins together fall short of the payee plus the estimated
        // fee.
        throw InsufficientFundsException(this.fee)
    }

    class BuildResult(
        val txInputs: ArrayList<TxInput>,
        val txOutputs: ArrayList<TxOutput>
    )

    /**
     * Requires a successful selectCoins first; turns the selected coins into unsigned inputs and
     * returns them with a copy of the payee output and, when hasChange is set, a change output.
     */
    fun build(changePublicKey: AddressEntry): BuildResult {
        if (selectedUtxos.isEmpty()) {
            throw InsufficientFundsException()
        }
        if (this.outputs.isEmpty()) {
            throw InvalidStateException("Please add output point before")
        }

        var totalUtxoAmount = 0L

        val inputs = ArrayList<TxInput>()
        for (utxo in selectedUtxos) {
            // Every input is typed P2SH_P2WPKH and takes its index and reference script from the
            // coin's height and address fields, with no signature or witness yet.
            val input = TxInput(utxo.amount, hexToBytes(utxo.txId), utxo.height, type = AddressType.P2SH_P2WPKH, refPkScript = hexToBytes(utxo.address))
            inputs.add(input)
            totalUtxoAmount += input.amount
        }

        val outputs = ArrayList<TxOutput>()
        val payee = this.outputs[0]
        /**
         * The payee is copied into the new list at index 0; this.outputs is left unchanged.
         */
        outputs.add(TxOutput(payee.amount, payee.pkScript, payee.type))

        if (hasChange) {
            // Change is what remains after payee and fee; for example, 13000 - (10000 + 2620) =
            // 380.
            val changeAmount = totalUtxoAmount - (payee.amount + fee)
            // The change goes to a P2SH-wrapped address derived from the given compressed public
            // key.
            outputs.add(buildP2shP2wpkhOutput(AddressUtils.publicKeyToAddress(hexToBytes(changePublicKey.compressedKey)), changeAmount))
        }

        return BuildResult(inputs, outputs)
    }

}
