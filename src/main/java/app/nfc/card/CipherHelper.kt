/*
 * Runs AES-128-CBC through one private helper; the IV can be passed in, so a caller can extend a
 * CBC chain from an earlier block.
 */
package app.nfc.card

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The session cipher: AES-128 in CBC mode without padding (callers pad to 16 bytes). */
object CipherHelper {
    fun encrypt(key: ByteArray, data: ByteArray, iv: ByteArray = ByteArray(16)): ByteArray = run(Cipher.ENCRYPT_MODE, key, data, iv)

    fun decrypt(key: ByteArray, data: ByteArray, iv: ByteArray = ByteArray(16)): ByteArray = run(Cipher.DECRYPT_MODE, key, data, iv)

    private fun run(mode: Int, key: ByteArray, data: ByteArray, iv: ByteArray): ByteArray {
        // A new Cipher is made on every call, so calls share no state; with NoPadding, doFinal
        // throws when data is not a multiple of 16 bytes.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
