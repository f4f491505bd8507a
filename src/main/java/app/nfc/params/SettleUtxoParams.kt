package app.nfc.params

import org.json.JSONObject
import transaction.params.UtxoTransferRequest

/**
 * settle_utxo_transaction: {type, toAddress, sendAmount, feeRate, candidateUtxo: [...]}, the UTXO
 * fields of a sign request. Each candidate is read as the sign request reads it, for both builders.
 */
class SettleUtxoParams(json: String) {
    private val params = JSONObject(json)
    val type: Int = params.getInt("type")
    val address: String = params.getString("toAddress")
    val amount: Long = params.getLong("sendAmount")
    val feeRate: Long = params.getLong("feeRate")
    val utxos: List<Candidate> = params.getJSONArray("candidateUtxo").let { list ->
        (0 until list.length()).map { Candidate(UtxoTransferRequest.Utxo(list.getJSONObject(it))) }
    }

    class Candidate(source: UtxoTransferRequest.Utxo) {
        val utxo: app.script.Utxo = source.toWalletUtxo()
        val rawUtxo: bitcoin.Utxo = source.toOutputUtxo()
    }
}
