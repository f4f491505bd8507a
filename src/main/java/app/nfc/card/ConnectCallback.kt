package app.nfc.card

/** The outcome of opening the card connection for one request. */
interface ConnectCallback {
    fun onConnected()
    fun onConnectFailed()
}
