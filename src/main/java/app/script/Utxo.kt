/*
 * Mutable holder of one spendable coin's fields, read by TransactionBuilder.
 */
package app.script

class Utxo{
    var height: Int = 0
    var amount: Long = 0L
    var lockTime: Long = 0L
    var txId: String = ""
    var outputIndex: Int = -1
    var address: String = ""
    var scriptPubKey: String = ""

}
