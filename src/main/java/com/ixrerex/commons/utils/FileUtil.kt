package com.ixrerex.commons.utils

import com.ixrerex.core.models.AuthorizationModel
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Files at rest, encrypted with the session key. */
object FileUtil {
    private const val IV_LENGTH = 12

    /** Writes [data] to [file] as IV followed by its AES-GCM encryption under [sessionKey]. */
    @JvmStatic
    fun saveToFile(data: ByteArray, file: File, sessionKey: AuthorizationModel.SessionKey) {
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey.key, "AES"), GCMParameterSpec(128, iv))
        file.outputStream().use {
            it.write(iv)
            it.write(cipher.doFinal(data))
        }
    }

}
