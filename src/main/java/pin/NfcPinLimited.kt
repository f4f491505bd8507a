package pin

/** Tells the registered listener (the wallet plugin) that the card refused the PIN for its retry limit. */
object NfcPinLimited {
    var listener: (() -> Unit)? = null

    fun notifyLimited() {
        listener?.invoke()
    }
}
