package app.crypto

import java.math.BigInteger

/** The r and s of one card signature, read back from its DER form. */
class RsaKey(val r: BigInteger, val s: BigInteger)
