/*
 * Reads the same fields as Eip1559ContractTransfer except contractAddress from a parsed
 * JSONObject. Each key is required, so a missing one makes getString or getLong throw
 * JSONException.
 */
package transaction.params

import org.json.JSONObject

class Eip1559Transfer(jsonObject: JSONObject) {
    var nonce: String = ""
        private set
    var maxFeePerGas: String = ""
        private set
    var maxPriorityFeePerGas: String = ""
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
        gasLimit = jsonObject.getString("gasLimit")
        amount = jsonObject.getString("amount")
        toAddress = jsonObject.getString("toAddress")
        chainId = jsonObject.getLong("chainId")
        // Keeps publicKey without its first two characters, and fewer than two characters throws
        // StringIndexOutOfBoundsException.
        publicKey = jsonObject.getString("publicKey").substring(2)
        maxFeePerGas = jsonObject.getString("maxFeePerGas")
        maxPriorityFeePerGas = jsonObject.getString("maxPriorityFeePerGas")
    }
}
