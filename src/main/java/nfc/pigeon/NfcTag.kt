package nfc.pigeon

/**
 * A discovered tag as Dart gets it: its handle, id, technology names and one payload per technology
 * read (PigeonIsoDep, PigeonPayloadA…J), each written by NfcMessageCodec with its own type byte.
 */
class NfcTag(
    val handle: String,
    val id: ByteArray,
    val techList: List<String>,
    val payloads: List<Any?>
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(list: List<Any?>): NfcTag {
            return NfcTag(list[0] as String, list[1] as ByteArray, list[2] as List<String>, list[3] as List<Any?>)
        }
    }
    fun toList(): List<Any?> {
        return listOf(handle, id, techList, payloads)
    }
    override fun toString(): String {
        return "NfcTag(handle=" + handle + ", id=" + id.contentToString() + ", techList=" + techList + ", payloads=" + payloads + ")"
    }
}
