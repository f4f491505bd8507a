package ethsign

import org.web3j.crypto.RawTransaction

/** An unsigned transaction and the hash the card signs for it. */
class EthSignResult {
    var unsignedRawTx: RawTransaction? = null
    var hash: ByteArray? = null
}
