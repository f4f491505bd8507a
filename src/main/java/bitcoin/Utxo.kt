/*
 * Mutable record of one unspent output that TxBuilder sorts, selects and spends.
 */
package bitcoin

class Utxo {
    var txHash: String = ""
    var confirmations: Int = -1
    var txIndex: Int = 0
    var amount: Long = 0
    var scriptHex: String = ""
    var address: String = ""
    var blockHeight: Long = 0L
}
