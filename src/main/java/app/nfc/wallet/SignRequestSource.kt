package app.nfc.wallet

/** A transaction that the card signs: the hashes, one request per key and input. */
interface SignRequestSource {
    fun buildRequests(): ArrayList<SignRequest>
}
