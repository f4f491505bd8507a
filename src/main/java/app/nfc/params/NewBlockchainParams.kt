/*
 * Reads the new_blockchain JSON into fields at construction; any missing key throws JSONException.
 */
package app.nfc.params

import org.json.JSONObject

/** new_blockchain: {caPublicKey, cardId, pinCode, types: [coin ids]}. */
class NewBlockchainParams(json: String) {
    private val params = JSONObject(json)
    val caPublicKey: String = params.getString("caPublicKey")
    val cardId: String = params.getString("cardId")
    val pinCode: String = params.getString("pinCode")
    /**
     * Copies the ids in array order; an empty array gives an empty list and a non-integer entry
     * throws.
     */
    val types: ArrayList<Int> = params.getJSONArray("types").let { ids -> ArrayList((0 until ids.length()).map { ids.getInt(it) }) }
}
