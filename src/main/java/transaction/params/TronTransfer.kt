/*
 * Reads a transfer's amount, addresses and public key, then copies the
 * nowBlock.block_header.raw_data fields of the JSON into a new chain of BlockBuilder, BlockHeader
 * and RawData objects.
 */
package transaction.params

import org.json.JSONObject
import tronapi.BlockBuilder
import tronapi.BlockHeader
import tronapi.RawData

class TronTransfer(jsonObject: JSONObject) {
    var fromAddress: String = ""
        private set
    var toAddress: String = ""
        private set
    var amount: Long = 0
        private set
    var publicKey: String = ""
        private set
    /**
     * Declared without an initializer, so the init block must assign it before any use.
     */
    var block: BlockBuilder
        private set

    init {
        amount = jsonObject.getLong("amount")
        toAddress = jsonObject.getString("toAddress")
        publicKey = jsonObject.getString("publicKey").substring(2)
        fromAddress = jsonObject.getString("fromAddress")
        block = BlockBuilder()

        val nowBlockObject = jsonObject.getJSONObject("nowBlock")
        block.blockID = nowBlockObject.getString("blockID")
        val rawDataObject = nowBlockObject.getJSONObject("block_header").getJSONObject("raw_data")
        // The header and raw data objects are created before their fields are set, since the
        // assignments below go through them.
        block.blockHeader = BlockHeader()
        block.blockHeader.rawData = RawData()
        block.blockHeader.rawData.number = rawDataObject.getLong("number")
        block.blockHeader.rawData.txTrieRoot = rawDataObject.getString("txTrieRoot")
        // The JSON key witness_address maps to witnessAddress.
        block.blockHeader.rawData.witnessAddress = rawDataObject.getString("witness_address")
        block.blockHeader.rawData.parentHash = rawDataObject.getString("parentHash")
        block.blockHeader.rawData.version = rawDataObject.getInt("version")
        block.blockHeader.rawData.timestamp = rawDataObject.getLong("timestamp")
    }
}
