/*
 * Reads the read_utxo_publicKey JSON into fields at construction; a missing key or non-integer
 * coinType throws JSONException.
 */
package app.nfc.params

import org.json.JSONObject

/** read_utxo_publicKey: {caPublicKey, cardId, pinCode, coinType: coin id}. */
class ReadUtxoPublicKeyParams(json: String) {
    private val params = JSONObject(json)
    val caPublicKey: String = params.getString("caPublicKey")
    val cardId: String = params.getString("cardId")
    val pinCode: String = params.getString("pinCode")
    val coinType: Int = params.getInt("coinType")
}
