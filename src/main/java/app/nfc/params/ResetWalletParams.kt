/*
 * Reads one string from the JSON; throws JSONException when it is absent.
 */
package app.nfc.params

import org.json.JSONObject

/** reset_wallet: {caPublicKey}. */
class ResetWalletParams(json: String) {
    val caPublicKey: String = JSONObject(json).getString("caPublicKey")
}
