package com.ixrerex.core.models

import java.security.SecureRandom

/** The session's authorization: the host's token, and the key that encrypts the session's files. */
class AuthorizationModel(val token: String) {
    val sessionKey = SessionKey()

    /** A random AES-256 key, made once per session. */
    class SessionKey {
        val key: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
    }
}
