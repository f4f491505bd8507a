/*
 * Produces signing requests for inputs whose referenced script holds a 20-byte key hash at offset
 * 3, comparing it as lowercase hex with AddressUtil.pubKeyHashHex of each candidate key. A match
 * asks AddressUtil.buildSighash for that input's hash and tags the request with the scriptType
 * given to the constructor. usedKeys is kept parallel to the returned list for getUsedKey.
 */
package app.nfc.wallet

import app.nfc.card.bytesToHex
import app.nfc.card.hexStringToByteArray
import app.wallet2.AddressUtil
import app.wallet2.TxBuilder
import keys.AddressEntry
import java.util.Locale

class ScriptSignatureCollector(private val settlement: TxBuilder.SettleTx,
                               scriptSignPublicKeys: ArrayList<AddressEntry>, private val scriptType: Byte) : SignRequestSource {
    private val signKeys: ArrayList<AddressEntry> = scriptSignPublicKeys
    private val usedKeys = ArrayList<AddressEntry>()

    override fun buildRequests(): ArrayList<SignRequest> {
        usedKeys.clear()
        val requests = ArrayList<SignRequest>()
        for (vinIndex in settlement.txInputs.indices) {
            val input = settlement.txInputs[vinIndex]
            // Scripts shorter than 23 bytes make copyOfRange throw.
            val pkhFromVin = input.refPkScript.copyOfRange(3, 3 + 20)
            for (addressEntry in signKeys) {
                val keyHash = AddressUtil.pubKeyHashHex(addressEntry.compressedKey.hexStringToByteArray())
                val vinHash = pkhFromVin.bytesToHex()
                if (vinHash.lowercase(Locale.ROOT) == keyHash.lowercase(Locale.ROOT)) {
                    // Unlike the P2PKH collectors, no script code is passed here, only the
                    // settlement and the input index.
                    val sighash = AddressUtil.buildSighash(settlement, vinIndex)
                    val req = SignRequest(sighash, scriptType, addressEntry.index,
                            addressEntry.change, addressEntry.uncompressedKey.substring(2,
                            addressEntry.uncompressedKey.length))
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
