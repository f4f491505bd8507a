/*
 * Turns card certificates, generated keys and wallet settings into string-keyed maps for
 * responses. Each key entry becomes a map with its coin type id, compressed and uncompressed keys,
 * change, index and derived address. In the list variants, an entry whose conversion throws is
 * dropped, so one bad key does not fail the whole response. toUtxoModelKeyMap and
 * toBlockchainPlusMap have no such guard. toAccountSeedMap builds its UTXO list by reusing
 * toAccountModelKeysMap and taking that map's "accountModelKeys" value.
 */
package app.nfc

import app.crypto.CardCertificate
import app.nfc.card.ByteUtils
import app.wallet.toId
import keys.AddressEntry
import keys.WalletSettings

object ResultMapper {

    fun toAccountSeedMap(
        seedWords: ArrayList<String>,
        accountPublicKeys: ArrayList<AddressEntry>,
        btcUtxoPublicKeys: ArrayList<AddressEntry>,
    ): Map<String, Any> {
        // The seed words become one space-separated string, so ["alpha", "beta"] becomes "alpha
        // beta". The UTXO keys are stored under "utxoModelKeys" even though the helper names its
        // list "accountModelKeys".
        return mapOf(
            "seedWords" to seedWords.joinToString(" "),
            "accountModelKeys" to accountPublicKeys.mapNotNull { publicKey ->
                try {
                    mapOf(
                        "type" to publicKey.coinType.toId(),
                        "compressedKey" to publicKey.compressedKey,
                        "uncompressedKey" to publicKey.uncompressedKey,
                        "change" to publicKey.change,
                        "addressIndex" to publicKey.index,
                        "keyToAddress" to publicKey.deriveAddress()
                    )
                } catch (e: Exception) {
                    // Any exception while building an entry, for example from deriveAddress or
                    // toId, drops just that entry, so the output list can be shorter than the
                    // input.
                    null
                }
            },
            "utxoModelKeys" to toAccountModelKeysMap(btcUtxoPublicKeys).getValue("accountModelKeys"),
        )
    }


    fun toCertificateMap(cert: CardCertificate): Map<String, Any> {
        // uid is lowercase hex. cardStatus is 1 when only a PIN is set and 2 when a PIN and a wallet
        // are. A wallet alone, or neither, gives 0.
        return mapOf(
            "caIndex" to cert.getCaIndex(),
            "capVer" to cert.getCapVer(),
            "uid" to ByteUtils.bytesToHex(cert.getUid()).lowercase(),
            "cardStatus" to when {
                // The pin-only case is tested first: hasPin true with hasWallet false gives 1,
                // both true gives 2, and every other combination falls to 0.
                cert.hasPin() && !cert.hasWallet() -> 1
                cert.hasWallet() && cert.hasPin() -> 2
                else -> 0
            }
        )
    }

    /**
     * Wraps the signed transaction hex unchanged under the single key "sign".
     */
    fun toSignMap(txHexData: String): Map<String, Any?> {
        return mapOf(
            "sign" to txHexData
        )
    }

    /**
     * Wraps the fee value unchanged under the single key "estimateFee".
     */
    fun toEstimateFeeMap(estimateFee: Long): Map<String, Any?> {
        return mapOf(
            "estimateFee" to estimateFee
        )
    }

    /**
     * The output has the same shape as toPublicKeysMap, and toAccountSeedMap also calls this
     * method for its UTXO list; failing entries are skipped.
     */
    fun toAccountModelKeysMap(accountPublicKeys: ArrayList<AddressEntry>): Map<String, Any> {
        return mapOf(
            "accountModelKeys" to accountPublicKeys.mapNotNull { publicKey ->
                try {
                    mapOf(
                        "type" to publicKey.coinType.toId(),
                        "compressedKey" to publicKey.compressedKey,
                        "uncompressedKey" to publicKey.uncompressedKey,
                        "change" to publicKey.change,
                        "addressIndex" to publicKey.index,
                        "keyToAddress" to publicKey.deriveAddress()
                    )
                } catch (e: Exception) {
                    null
                }
            },
        )
    }

    /**
     * Builds a single entry without a try block, so an exception from deriveAddress or toId
     * reaches the caller instead of being dropped.
     */
    fun toUtxoModelKeyMap(publicKey: AddressEntry): Map<String, Any> {
        return mapOf(
            "utxoModelKey" to mapOf(
                "type" to publicKey.coinType.toId(),
                "compressedKey" to publicKey.compressedKey,
                "uncompressedKey" to publicKey.uncompressedKey,
                "change" to publicKey.change,
                "addressIndex" to publicKey.index,
                "keyToAddress" to publicKey.deriveAddress()
            )
        )
    }

    /**
     * Produces the list under "accountModelKeys", and an entry whose conversion throws is omitted
     * instead of failing the call.
     */
    fun toPublicKeysMap(publicKeys: ArrayList<AddressEntry>): Map<String, Any> {
        return mapOf(
            "accountModelKeys" to publicKeys.mapNotNull { publicKey ->
                try {
                    mapOf(
                        "type" to publicKey.coinType.toId(),
                        "compressedKey" to publicKey.compressedKey,
                        "uncompressedKey" to publicKey.uncompressedKey,
                        "change" to publicKey.change,
                        "addressIndex" to publicKey.index,
                        "keyToAddress" to publicKey.deriveAddress()
                    )
                } catch (e: Exception) {
                    null
                }
            },
        )
    }

    /**
     * coinCode keeps a lowercase "0x" prefix and uppercases the code, so "ab12" becomes
     * "0xAB12".
     */
    fun toBlockchainPlusMap(plus: ArrayList<WalletSettings>): Map<String, Any> {
        // Uses map rather than mapNotNull and has no try block, so every setting appears in order
        // and any conversion exception propagates.
        return mapOf(
            "blockchainPlus" to plus.map {
                mapOf(
                    "type" to it.coinType.toId(),
                    "coinCode" to "0x${it.coinCode.uppercase()}",
                )
            },
        )
    }
}
