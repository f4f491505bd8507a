/*
 * Reads transfer parameters priced with maxFeePerGas and maxPriorityFeePerGas, plus a
 * contractAddress, from an already parsed JSONObject. All nine keys are required, and nonce, fee,
 * gas and amount stay unparsed strings while only chainId is read as a Long.
 */
package transaction.params

import org.json.JSONObject

class Eip1559ContractTransfer(jsonObject: JSONObject) {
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
    var contractAddress: String = ""
        private set

    init {
        nonce = jsonObject.getString("nonce")
        gasLimit = jsonObject.getString("gasLimit")
        amount = jsonObject.getString("amount")
        toAddress = jsonObject.getString("toAddress")
        chainId = jsonObject.getLong("chainId")
        // substring(2) drops the first two characters of the key, and a value shorter than two
        // characters throws StringIndexOutOfBoundsException.
        publicKey = jsonObject.getString("publicKey").substring(2)
        maxFeePerGas = jsonObject.getString("maxFeePerGas")
        maxPriorityFeePerGas = jsonObject.getString("maxPriorityFeePerGas")
        contractAddress = jsonObject.getString("contractAddress")
    }
}
