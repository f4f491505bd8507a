package exceptions

/** A public key of the wrong length (33-byte compressed keys only). */
class InvalidPublicKeyException : Exception("public key must be 33 bytes")
