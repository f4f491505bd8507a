/*
 * Parses a JSON token-transfer request into read-only properties and rebuilds its nested nowBlock
 * header into a BlockBuilder. Every value is read when the object is built, so a missing or
 * mistyped key makes the constructor throw.
 */
package transaction.params

import tronapi.BlockBuilder
import tronapi.BlockHeader
import tronapi.RawData
import org.json.JSONObject

class Trc20Transfer(jsonObject: JSONObject) {


    val amount = jsonObject.getLong("amount")

    val toAddress = jsonObject.getString("toAddress")

    var publicKey = jsonObject.getString("publicKey")
        private set

    val fromAddress = jsonObject.getString("fromAddress")

    val contractAddress = jsonObject.getString("contractAddress")

    init {
        // This runs after publicKey's initializer, because initializers and init blocks execute in
        // declaration order. It drops the first two characters, so a key shorter than two
        // characters throws here.
        publicKey = publicKey.substring(2)
    }

    val block: BlockBuilder

    init {
        val nowBlock = jsonObject.getJSONObject("nowBlock")
        block = BlockBuilder()
        block.setBlockID(nowBlock.getString("blockID"))
        val rawDataObject = nowBlock.getJSONObject("block_header").getJSONObject("raw_data")

        // The header and its raw data must be attached first, because each setter below reaches
        // them through these getters.
        block.setBlockHeader(BlockHeader())
        block.getBlockHeader().setRawData(RawData())
        block.getBlockHeader().getRawData().setNumber(rawDataObject.getLong("number"))
        block.getBlockHeader().getRawData().setTxTrieRoot(rawDataObject.getString("txTrieRoot"))
        block.getBlockHeader().getRawData().setWitnessAddress(rawDataObject.getString("witness_address"))
        block.getBlockHeader().getRawData().setParentHash(rawDataObject.getString("parentHash"))
        block.getBlockHeader().getRawData().setVersion(rawDataObject.getInt("version"))
        block.getBlockHeader().getRawData().setTimestamp(rawDataObject.getLong("timestamp"))
    }
}
