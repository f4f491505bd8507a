/*
 * Declares the callbacks through which a caller receives the progress and results of a wallet
 * operation: lifecycle events (start, connect, finish, disconnect, failure) and delivered data
 * such as address entries, certificates, a device id and ECDSA signatures.
 */
package app.nfc.wallet

import app.crypto.DecryptedBlock
import app.crypto.CardCertificate
import app.crypto.RsaKey
import ethsign.EcdsaSignature
import keys.AddressEntry
import keys.WalletSettings

/**
 * Every callback except onStarted and onFailure has an empty default body, so an implementer must
 * override only those two and can ignore the rest.
 */
interface WalletCallback {
    fun onInfoReceived(info: ArrayList<AddressEntry>) {}
    /**
     * Elements are typed as Any, so an implementer must check or cast each one before using it.
     */
    fun onAccountKeysLoaded(accountPublicKeys: ArrayList<Any>) {}
    fun onKeysGenerated(seedWords: ArrayList<String>, accountPublicKeys: ArrayList<AddressEntry>, btcUtxoPublicKeys: ArrayList<AddressEntry>) {}
    fun onConnected() {}
    fun onFinished() {}
    fun onDisconnected() {}
    fun onFailure(e: Throwable)
    fun onStarted()
    fun onCertificateReceived(cert: CardCertificate) {}
    fun onDeviceIdReceived(id: String) {}
    fun onSignResultsReady(cardSignResults: ArrayList<RsaKey>, vrs: ArrayList<EcdsaSignature>, derFormat: ArrayList<ByteArray>) {}
    /**
     * The error argument is nullable, so an implementer has to handle a null value.
     */
    fun onSignatureReceived(vrs: EcdsaSignature, derFormat: ByteArray, index: Int, error: String?) {}
    fun onResultsReceived(accountPublicKeys: ArrayList<AddressEntry>) {}
    fun onPublicKeysLoaded(publicKeys: ArrayList<AddressEntry>) {}
    fun onPublicKeysAdded(plus: ArrayList<DecryptedBlock>) {}
    fun onUtxoKeysLoaded(utxoPublicKeys: ArrayList<WalletSettings>) {}
}
