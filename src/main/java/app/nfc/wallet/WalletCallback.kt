package app.nfc.wallet

import app.crypto.Frame2
import app.signing.EcdsaSignature

/**
 * Every callback except onStarted, onFinished and onFailure has an empty default body, so an
 * implementer must override only those three and can ignore the rest.
 */
interface WalletCallback {
    fun onInfoReceived(info: ArrayList<Any>) {}
    fun onAccountKeysLoaded(accountPublicKeys: ArrayList<Any>) {}
    fun onKeysGenerated(seedWords: ArrayList<Any>, accountPublicKeys: ArrayList<Any>, btcUtxoPublicKeys: ArrayList<Any>) {}
    fun onConnected() {}
    fun onFinished()
    fun onDisconnected() {}
    fun onFailure(e: Throwable)
    fun onStarted()
    fun onCertificateReceived(cert: Frame2) {}
    fun onDeviceIdReceived(id: String) {}
    fun onSignResultsReady(cardSignResults: ArrayList<Any>, vrs: ArrayList<Any>, derFormat: ArrayList<Any>) {}
    fun onSignatureReceived(vrs: EcdsaSignature, derFormat: ByteArray, index: Int, deviceId: String) {}
    fun onPublicKeysLoaded(publicKeys: ArrayList<Any>) {}
    fun onPublicKeysAdded(plus: ArrayList<Any>) {}
    fun onUtxoKeysLoaded(utxoPublicKeys: ArrayList<Any>) {}
}
