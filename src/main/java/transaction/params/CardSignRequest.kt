/*
 * Parses a JSON string of signing parameters into read-only properties in one pass. Every key
 * except evmType is required, and a missing one makes construction throw JSONException.
 */
package transaction.params

import org.json.JSONObject

class CardSignRequest(jsonParams: String) {
    var caPublicKey: String = ""
        private set
    var cardId: String = ""
        private set
    var pinCode: String = ""
        private set
    var type: Int = 1
        private set
    var transactionType: String = ""
        private set
    var evmType: Int? = null
        private set
    var data: JSONObject = JSONObject()
        private set

    init {
        val paramsJson = JSONObject(jsonParams)
        caPublicKey = paramsJson.getString("caPublicKey")
        transactionType = paramsJson.getString("transactionType")
        cardId = paramsJson.getString("cardId")
        pinCode = paramsJson.getString("pinCode")
        type = paramsJson.getInt("type")
        // evmType stays null when the key is absent.
        evmType = if (paramsJson.has("evmType")) paramsJson.getInt("evmType") else null
        // The nested data object is kept as an unparsed JSONObject.
        data = paramsJson.getJSONObject("data")
    }
}
