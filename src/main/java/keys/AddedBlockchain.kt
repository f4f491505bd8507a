package keys

class AddedBlockchain {
    /**
     * Starts as DOGE, while AddressEntry starts as ETH.
     */
    var coinType = CoinType.DOGE
    var coinCode = ""
}
