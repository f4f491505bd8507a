/*
 * Parses a UTXO transfer request from JSON. The constructor reads the fee rate, destination,
 * amount, type, sender key info and every candidate UTXO in array order, while the nested classes
 * parse their own objects. Utxo keeps its fields private and exposes them only through two
 * converters.
 */
package transaction.params

import org.json.JSONObject

class UtxoTransferRequest(jsonObject: JSONObject) {
    /**
     * The constructor always replaces this default, because getInt either returns a value or
     * throws.
     */
    var feeRate: Int = 2
        private set

    private var type: Int = 2

    var toAddress: String = ""
        private set

    var candidateUtxos: ArrayList<Utxo> = ArrayList()
        private set

    var sendAmount: Long = 0L
        private set

    /**
     * There is no initializer here, so init must assign this before construction ends.
     */
    var fromPublicKey: PublicKeyInfo
        private set

    var coinCode: String? = null
        private set

    init {
        feeRate = jsonObject.getInt("feeRate")
        toAddress = jsonObject.getString("toAddress")
        sendAmount = jsonObject.getLong("sendAmount")
        this.type = jsonObject.getInt("type")
        this.fromPublicKey = PublicKeyInfo(jsonObject.getJSONObject("fromPublicKey"))
        // The key is candidateUtxo, singular, and an empty array leaves candidateUtxos empty.
        val jsonArray = jsonObject.getJSONArray("candidateUtxo")
        val utxoCount = jsonArray.length()
        for (i in 0 until utxoCount) {
            candidateUtxos.add(Utxo(jsonArray.getJSONObject(i)))
        }
        // isNull is true for both a missing key and a JSON null, so coinCode stays null in either
        // case.
        if (!jsonObject.isNull("coinCode")) {
            coinCode = jsonObject.getString("coinCode")
        }
    }

    class PublicKeyInfo(json: JSONObject) {
        var type: Int = 2
            private set

        var compressedKey: String = ""
            private set

        var uncompressedKey: String = ""
            private set

        var change: Boolean = false
            private set

        var addressIndex: Int = 1
            private set

        init {
            this.type = json.getInt("type")
            this.compressedKey = json.getString("compressedKey")
            this.uncompressedKey = json.getString("uncompressedKey")
            this.change = json.getBoolean("change")
            this.addressIndex = json.getInt("addressIndex")
        }
    }

    class Utxo(json: JSONObject) {

        private var txHash: String = ""

        private var txInputN: Int = -1

        private var txOutputN: Int = -1

        private var value: Long = 0

        private var script: String = ""

        private var address: String = ""

        private var confirmations: Long = 0

        init {
            txHash = json.getString("tx_hash")
            txInputN = json.getInt("tx_input_n")
            txOutputN = json.getInt("tx_output_n")
            value = json.getLong("value")
            script = json.getString("script")
            address = json.getString("address")
            confirmations = json.getLong("confirmations")
        }

        /**
         * Each call builds a new app.script.Utxo, so later changes to it don't reach this object.
         */
        fun toWalletUtxo(): app.script.Utxo {
            val w = app.script.Utxo()
            w.scriptPubKey = address //取地址
            w.address = script
            w.txId = txHash //取txid
            w.lockTime = confirmations
            w.outputIndex = txInputN
            w.height = txOutputN
            w.amount = value
            return w
        }

        /**
         * Copies each field into its bitcoin.Utxo counterpart; tx_input_n has none.
         */
        fun toOutputUtxo(): bitcoin.Utxo {
            val w = bitcoin.Utxo()
            w.address = address //取地址
            w.scriptHex = script
            w.txHash = txHash //取txid
            // Narrowing Long to Int keeps only the low 32 bits, so counts above Int.MAX_VALUE wrap
            // around.
            w.confirmations = confirmations.toInt()
            w.txIndex = txOutputN
            w.amount = value
            return w
        }
    }
}
