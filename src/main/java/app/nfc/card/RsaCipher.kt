/*
 * Builds RSA Cipher objects in encrypt or decrypt mode from a card public key given as raw modulus
 * bytes, with the public exponent taken from CryptoCodec.exponent. Each call creates and
 * initialises a new Cipher, so callers share no cipher state.
 */
package app.nfc.card

import app.crypto.CryptoCodec
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

object RsaCipher {
    @JvmStatic
    @Throws(
        InvalidKeySpecException::class,
        NoSuchAlgorithmException::class, NoSuchPaddingException::class, InvalidKeyException::class
    )
    fun createDecryptCipher(pubKey: ByteArray): Cipher {
        // BigInteger(1, ...) reads the modulus as unsigned big-endian, so a first byte of 0x80 or
        // more does not make it negative.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(
                BigInteger(1, pubKey), BigInteger(CryptoCodec.exponent)
            )
        )
        // Raw RSA: the blocks are padded by the callers (padLeft) and by the card (verifyPadding).
        val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, publicKey)
        return cipher
    }

    @JvmStatic
    @Throws(
        InvalidKeySpecException::class,
        NoSuchAlgorithmException::class, NoSuchPaddingException::class, InvalidKeyException::class
    )
    fun createEncryptCipher(pubKey: ByteArray): Cipher {
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(
                BigInteger(1, pubKey), BigInteger(CryptoCodec.exponent)
            )
        )
        // No padding is added here either; blocks go through as given.
        val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher
    }
}
