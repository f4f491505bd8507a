package ethsign

/** A card signature: r and s (32 bytes each) and v (27 or 28); empty when no key matched. */
class EcdsaSignature {
    var v: Byte = 0
    var r: ByteArray = ByteArray(0)
    var s: ByteArray = ByteArray(0)
}
