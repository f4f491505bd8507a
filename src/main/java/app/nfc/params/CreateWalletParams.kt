/*
 * Reads the JSON once at construction into typed fields; a missing or wrongly typed key throws
 * JSONException there.
 */
package app.nfc.params

import org.json.JSONObject

/** create_wallet: {caPublicKey, cardId, pinCode, accountIndex, reset}. */
class CreateWalletParams(json: String) {
    private val params = JSONObject(json)
    val caPublicKey: String = params.getString("caPublicKey")
    val cardId: String = params.getString("cardId")
    val pinCode: String = params.getString("pinCode")
    val accountIndex: Int = params.getInt("accountIndex")
    val reset: Boolean = params.getBoolean("reset")
}
