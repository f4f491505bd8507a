package app.crypto

import java.math.BigInteger

/** The r and s of one card signature, read back from its DER form. */
class RsaKey(private val r: BigInteger, private val s: BigInteger) {
    fun getModulus(): BigInteger = r
    fun getExponent(): BigInteger = s
}
