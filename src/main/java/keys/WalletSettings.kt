/*
 * Holds a wallet's coin type, DOGE by default, and a coin code string.
 */
package keys

class WalletSettings {
    var coinType = CoinType.DOGE
    var coinCode = ""
}
