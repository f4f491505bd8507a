/*
 * Produces one signing request for each pairing of a transaction input with a candidate key whose
 * hash matches it. For every input, the 20 bytes at offset 2 of its referenced script are
 * compared, as lowercase hex, with BitcoinCodec.p2shScriptHash of each key. On a match, a P2PKH
 * script code built from the key's hash160 feeds sighashBip143 for that input. Keys are appended
 * to usedKeys in step with the requests, so getUsedKey(i) returns the key for request i.
 */
package app.nfc.wallet

import app.crypto.hash160
import app.nfc.card.bytesToHex
import app.nfc.card.hexStringToByteArray
import bitcoin.BitcoinCodec
import bitcoin.TxBuilder
import keys.AddressEntry
import java.io.ByteArrayOutputStream
import java.util.Locale

class AltP2pkhSignatureCollector(private val settlement: TxBuilder.TxPlan,
                                 scriptSignPublicKeys: ArrayList<AddressEntry>) : SignRequestSource {
    private val signKeys: ArrayList<AddressEntry> = scriptSignPublicKeys
    private val usedKeys = ArrayList<AddressEntry>()

    override fun buildRequests(): ArrayList<SignRequest> {
        usedKeys.clear()
        val requests = ArrayList<SignRequest>()
        for (vinIndex in settlement.txInputs.indices) {
            val input = settlement.txInputs[vinIndex]
            // A referenced script shorter than 22 bytes makes copyOfRange throw.
            val pkhFromVin = input.refPkScript.copyOfRange(2, 2 + 20)
            for (addressEntry in signKeys) {
                val keyHash = BitcoinCodec.p2shScriptHash(addressEntry.compressedKey.hexStringToByteArray())
                val vinHash = pkhFromVin.bytesToHex()
                if (vinHash.lowercase(Locale.ROOT) == keyHash.lowercase(Locale.ROOT)) {

                    // P2PKH script code: OP_DUP OP_HASH160 <20-byte hash> OP_EQUALVERIFY OP_CHECKSIG
                    val p2pkhHash160 = hash160(addressEntry.compressedKey.hexStringToByteArray())
                    val p2pkhScript = ByteArrayOutputStream().apply {
                        write(0x76); write(0xA9); write(0x14)
                        write(p2pkhHash160)
                        write(0x88); write(0xAC)
                    }.toByteArray()

                    val sighash = BitcoinCodec.sighashBip143(settlement, vinIndex, p2pkhScript)
                    // Script type 5 tags these requests, and substring(2) drops the first two
                    // characters of the uncompressed key hex.
                    val req = SignRequest(sighash, 5, addressEntry.index, addressEntry.change,
                            addressEntry.uncompressedKey.substring(2, addressEntry.uncompressedKey.length))
                    requests.add(req)
                    usedKeys.add(addressEntry)
                }
            }
        }

        return requests
    }

    fun getUsedKey(index: Int): AddressEntry {
        return usedKeys[index]
    }
}
