/*
 * Reads the read_account_publicKey JSON into fields at construction; any missing key throws
 * JSONException.
 */
package app.nfc.params

import org.json.JSONObject

/** read_account_publicKey: {caPublicKey, cardId, pinCode, supportMainNet: [coin ids]}. */
class ReadAccountPublicKeyParams(json: String) {
    private val params = JSONObject(json)
    val caPublicKey: String = params.getString("caPublicKey")
    val cardId: String = params.getString("cardId")
    val pinCode: String = params.getString("pinCode")
    /**
     * Copies the coin ids in array order; an empty array gives an empty list and a non-integer
     * entry throws.
     */
    val supportMainNet: ArrayList<Int> = params.getJSONArray("supportMainNet").let { ids -> ArrayList((0 until ids.length()).map { ids.getInt(it) }) }
}
