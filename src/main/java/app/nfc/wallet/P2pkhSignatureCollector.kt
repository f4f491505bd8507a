/*
 * Produces one signing request per pairing of a transaction input with a candidate key whose
 * public key hash matches it. Each input's referenced script supplies 20 bytes at offset 2,
 * compared as lowercase hex with AddressUtils.pubKeyHashHex of each key. A match builds a P2PKH
 * script code from the key's hash160 and hands it to AddressUtils.buildSighash for that input
 * index. Requests and usedKeys grow together, so getUsedKey(i) gives the key behind request i.
 */
package app.nfc.wallet

import app.crypto.hash160
import app.nfc.card.bytesToHex
import app.nfc.card.hexStringToByteArray
import app.script.AddressUtils
import app.script.TransactionBuilder
import keys.AddressEntry
import java.io.ByteArrayOutputStream
import java.util.Locale

class P2pkhSignatureCollector(private val settlement: TransactionBuilder.BuildResult,
                              scriptSignPublicKeys: ArrayList<AddressEntry>) : SignRequestSource {
    private val signKeys: ArrayList<AddressEntry> = scriptSignPublicKeys
    private val usedKeys = ArrayList<AddressEntry>()

    override fun buildRequests(): ArrayList<SignRequest> {
        // Reset so that repeated calls do not leave keys from an earlier run misaligned with the
        // new requests.
        usedKeys.clear()
        val requests = ArrayList<SignRequest>()
        for (vinIndex in settlement.txInputs.indices) {
            val input = settlement.txInputs[vinIndex]
            val pkhFromVin = input.refPkScript.copyOfRange(2, 2 + 20)
            for (addressEntry in signKeys) {
                val keyHash = AddressUtils.pubKeyHashHex(addressEntry.compressedKey.hexStringToByteArray())
                val vinHash = pkhFromVin.bytesToHex()
                if (vinHash.lowercase(Locale.ROOT) == keyHash.lowercase(Locale.ROOT)) {

                    // P2PKH script code: OP_DUP OP_HASH160 <20-byte hash> OP_EQUALVERIFY OP_CHECKSIG
                    val p2pkhHash160 = hash160(addressEntry.compressedKey.hexStringToByteArray())
                    val p2pkhScript = ByteArrayOutputStream().apply {
                        write(0x76); write(0xA9); write(0x14)
                        write(p2pkhHash160)
                        write(0x88); write(0xAC)
                    }.toByteArray()

                    val sighash = AddressUtils.buildSighash(settlement, vinIndex, p2pkhScript)
                    // Script type 1 tags these requests, and the key hex loses its first two
                    // characters.
                    val req = SignRequest(sighash, 1, addressEntry.index, addressEntry.change,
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
