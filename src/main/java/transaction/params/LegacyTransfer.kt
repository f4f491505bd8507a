/*
 * Reads gasPrice-priced transfer parameters without a contract address from a parsed JSONObject,
 * and all seven keys are required.
 */
package transaction.params

import org.json.JSONObject

class LegacyTransfer(jsonObject: JSONObject) {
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

    init {
        nonce = jsonObject.getString("nonce")
        gasPrice = jsonObject.getString("gasPrice")
        gasLimit = jsonObject.getString("gasLimit")
        amount = jsonObject.getString("amount")
        toAddress = jsonObject.getString("toAddress")
        chainId = jsonObject.getLong("chainId")
        // As in the other transfer readers, publicKey loses its first two characters, and a
        // shorter value throws StringIndexOutOfBoundsException.
        publicKey = jsonObject.getString("publicKey").substring(2)
    }
}
