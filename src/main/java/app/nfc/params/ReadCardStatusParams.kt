package app.nfc.params

import org.json.JSONObject

/** read_card_status: {caPublicKey}. A missing key throws JSONException. */
class ReadCardStatusParams(json: String) {
    val caPublicKey: String = JSONObject(json).getString("caPublicKey")
}
