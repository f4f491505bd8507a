/*
 * Turns packed 38-byte key records into AddressEntry objects and derives a coin-specific address
 * string from each entry's public key. parseRecords fills every field, including the uncompressed
 * key recomputed from the compressed one, so deriveAddress can run on its output without further
 * setup. An entry built by hand needs whichever key its coin type reads.
 */
package keys

import app.script.AddressUtils
import app.wallet2.AddressUtil
import bitcoin.BitcoinCodec
import org.bouncycastle.jce.ECNamedCurveTable
import app.nfc.card.ByteUtils
import org.tron.trident.utils.Base58Check
import org.web3j.crypto.Hash

class AddressEntry {
  var coinType = CoinType.ETH
  var compressedKey = ""
  var uncompressedKey = ""
  var change = false
  var index = -1

  /**
   * BTC, LTC and DOGE read compressedKey, while ETH and TRON read uncompressedKey; any other coin
   * type throws.
   */
  fun deriveAddress(): String {
    return when (coinType) {
      CoinType.BTC -> AddressUtils.publicKeyToAddress(ByteUtils.hexToBytes(compressedKey))
      CoinType.LTC -> BitcoinCodec.p2shAddress(ByteUtils.hexToBytes(compressedKey))
      CoinType.ETH -> ByteUtils.toEthAddress(uncompressedKey)
      CoinType.DOGE -> AddressUtil.toAddress(ByteUtils.hexToBytes(compressedKey))
      // Drops the leading byte of the 65-byte uncompressed key, hashes the remaining 64 bytes,
      // keeps hash bytes 12 to 31 and prefixes 0x41 before Base58Check encoding.
      CoinType.TRON -> Base58Check.bytesToBase58(byteArrayOf(0x41) + Hash.sha3(ByteUtils.hexToBytes(uncompressedKey).copyOfRange(1, 65)).copyOfRange(12, 32))
      else -> throw Exception("Unsupported type")
    }
  }

  companion object {
    // each 38-byte record: 2 bytes coin path, 1 byte change flag, 2 bytes index, 33 bytes compressed key
    fun parseRecords(data: ByteArray): ArrayList<AddressEntry> {
      val addressEntries = arrayListOf<AddressEntry>()
      if (data.size < 38) return addressEntries
      // Integer division drops a short tail: 80 bytes give two records and the last four bytes are
      // ignored.
      val count = data.size / 38
      (1..count).forEach {
        val recordBytes = data.copyOfRange((it - 1) * 38, it * 38)
        val keyBytes = recordBytes.copyOfRange(5, 38)
        val path = recordBytes.copyOfRange(0, 5)
        val coinPath = ByteUtils.bytesToUnsignedShort(path.copyOfRange(0, 2))
        val coinType = CoinType.fromCoinPath(coinPath)
        val change = path[2].toUInt()
        val index = ByteUtils.bytesToUnsignedShort(path.copyOfRange(3, 5))

        val curve = ECNamedCurveTable.getParameterSpec("secp256k1")
        // A key that does not decode to a curve point makes this throw, which ends the whole
        // parse.
        val spec = curve.curve.decodePoint(keyBytes).getEncoded(false)
        val entry = AddressEntry()
        entry.coinType = coinType
        entry.compressedKey = ByteUtils.bytesToHex(keyBytes)
        entry.uncompressedKey = ByteUtils.bytesToHex(spec)
        // Only a flag byte of exactly 1 counts as change.
        entry.change = change == 1u
        entry.index = index
        addressEntries.add(entry)
      }
      return addressEntries
    }
  }
}
