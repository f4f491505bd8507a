/*
 * Reads the restore_wallet JSON into fields at construction; a missing key or non-boolean
 * shortForm throws JSONException.
 */
package app.nfc.params

import org.json.JSONObject

/** restore_wallet: {caPublicKey, cardId, pinCode, words (space separated), shortForm}. */
class RestoreWalletParams(json: String) {
    private val params = JSONObject(json)
    val caPublicKey: String = params.getString("caPublicKey")
    val cardId: String = params.getString("cardId")
    val pinCode: String = params.getString("pinCode")
    /**
     * Kept as one string here, not split into words.
     */
    val words: String = params.getString("words")
    val shortForm: Boolean = params.getBoolean("shortForm")
}
