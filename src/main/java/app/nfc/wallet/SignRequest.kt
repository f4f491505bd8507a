package app.nfc.wallet

/** A single message to be signed with one key. */
class SignRequest(val message: ByteArray, val scriptType: Byte, val index: Int,
                  val change: Boolean, val uncompressedPubKey: String)
