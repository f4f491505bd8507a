/*
 * Reads transfer parameters priced with a single gasPrice, plus a contractAddress, from a parsed
 * JSONObject. All eight keys are required and only chainId is converted to a number.
 */
package transaction.params

import org.json.JSONObject

class LegacyContractTransfer(jsonObject: JSONObject) {
    var nonce: String = ""
        private set
    var gasPrice: String = ""
        private set
    var gasLimit: String = ""
        private set
    var amount: String = ""
        private set
    var toAddress: String = ""
        private set
    var chainId: Long = 0
        private set
    var publicKey: String = ""
        private set
    var contractAddress: String = ""
        private set

    init {
        nonce = jsonObject.getString("nonce")
        gasPrice = jsonObject.getString("gasPrice")
        gasLimit = jsonObject.getString("gasLimit")
        amount = jsonObject.getString("amount")
        toAddress = jsonObject.getString("toAddress")
        chainId = jsonObject.getLong("chainId")
        // Drops the first two characters of publicKey, so the stored key is two characters shorter
        // than the JSON value.
        publicKey = jsonObject.getString("publicKey").substring(2)
        contractAddress = jsonObject.getString("contractAddress")
    }
}
