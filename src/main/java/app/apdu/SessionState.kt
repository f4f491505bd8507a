package app.apdu

/**
 * Mutable key material carried through an authenticated session. Each
 * command reads the values set by earlier commands and writes its own.
 */
class SessionState {
    /**
     * Each field is set by one command and read by later ones, so commands must share one instance
     * in order.
     */
    var sessionKey: ByteArray = ByteArray(0)
    var macKey: ByteArray = ByteArray(0)
    var decryptKey: ByteArray = ByteArray(0)
    var secretKey: ByteArray = ByteArray(0)
    /**
     * The first MAC in a session chains from this 16-byte value.
     */
    var lastMac: ByteArray = ByteArray(16)
    var nonce: ByteArray = ByteArray(0)
    var cardNonce: ByteArray = ByteArray(0)
    var hostData: ByteArray = ByteArray(0)
    var randomData: ByteArray = ByteArray(0)
    var finalData: ByteArray = ByteArray(0)
}
