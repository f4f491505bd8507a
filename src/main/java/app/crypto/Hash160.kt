package app.crypto

import org.bouncycastle.crypto.digests.RIPEMD160Digest
import java.security.MessageDigest

/** RIPEMD-160 of SHA-256: the 20-byte hash in P2PKH and P2WPKH scripts. */
fun hash160(data: ByteArray): ByteArray {
    val sha = MessageDigest.getInstance("SHA-256").digest(data)
    val digest = RIPEMD160Digest()
    digest.update(sha, 0, sha.size)
    return ByteArray(20).also { digest.doFinal(it, 0) }
}
