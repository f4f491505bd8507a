/*
 * Decodes a DER-encoded ECDSA signature into canonical r and s values and re-encodes them as DER.
 */
package keys

import org.web3j.crypto.ECDSASignature
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequenceGenerator
import org.bouncycastle.asn1.DLSequence

object DerSignatureCodec {
    fun fromDER(derData: ByteArray): Pair<BigInteger, BigInteger> {
        try {
            //Get DER(BER) sequence from data
            val seq = (ASN1InputStream(derData).readObject() ?: throw RuntimeException("Reached past end of ASN.1 stream.")) as DLSequence

            //DER(BER) sequence contains 2 int elements: r, s
            val r = seq.getObjectAt(0) as ASN1Integer
            val s = seq.getObjectAt(1) as ASN1Integer

            // Canonicalising replaces an s above half the curve order with order minus s, so both
            // encodings of one signature yield the same pair.
            val cSig = ECDSASignature(r.positiveValue, s.positiveValue).toCanonicalised()
            return Pair(cSig.r, cSig.s)
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        }
    }

    // drops the last two bytes before decoding
    fun toDER(rawData: ByteArray): ByteArray {
        val rs = fromDER(rawData.copyOfRange(0, rawData.size - 2))

        val baos = ByteArrayOutputStream(72)
        val seq = DERSequenceGenerator(baos)
        seq.addObject(ASN1Integer(rs.first))
        seq.addObject(ASN1Integer(rs.second))
        seq.close()
        return baos.toByteArray()
    }
}
