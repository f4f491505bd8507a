/*
 * Lists the supported coins with their coin path, coin code and whether they use a UTXO model, and
 * maps a parsed coin path back to an entry.
 */
package keys

enum class CoinType(val coinPath: UInt, val coinCode: UInt, val utxoModel: Boolean) {
  ETH(60u, 0u, false),
  BTC(0u, 1u, true),
  DOGE(3u, 0xffffu, true),
  TRON(195u, 2u, false),
  USDT(200u, 3u, true),
  BNB(714u, 4u, false),
  LTC(2u, 5u, true),
  XRP(144u, 6u, false),
  EOS(194u, 7u, false),
  BCH(145u, 8u, true),
  BCD(999u, 9u, true),
  BCHSV(236u, 10u, true);

  companion object {
    // unknown paths fall back to ETH
    fun fromCoinPath(coinPath: Int): CoinType {
      // Every coinPath is distinct, so at most one branch matches; the UInt paths are compared as
      // Int.
      return when (coinPath) {
        ETH.coinPath.toInt() -> ETH
        BTC.coinPath.toInt() -> BTC
        TRON.coinPath.toInt() -> TRON
        DOGE.coinPath.toInt() -> DOGE
        BNB.coinPath.toInt() -> BNB
        USDT.coinPath.toInt() -> USDT
        LTC.coinPath.toInt() -> LTC
        XRP.coinPath.toInt() -> XRP
        EOS.coinPath.toInt() -> EOS
        BCH.coinPath.toInt() -> BCH
        BCD.coinPath.toInt() -> BCD
        BCHSV.coinPath.toInt() -> BCHSV
        else -> ETH
      }
    }
  }
}
