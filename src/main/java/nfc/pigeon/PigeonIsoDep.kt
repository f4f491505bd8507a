/*
 * Holds IsoDep tag properties as a value type that crosses the platform channel as a three-element
 * list in fixed field order. Because two fields are byte arrays, equality, hashing and the string
 * form are written by hand to work on array contents.
 */
package nfc.pigeon

data class PigeonIsoDep (

    val hiLayerResponse: ByteArray? = null,
    val historicalBytes: ByteArray? = null,
    val isExtendedLengthApduSupported: Boolean

) {
    companion object {
        /**
         * Expects at least three elements in the order toList writes them. A missing element or a
         * value of the wrong type makes the index or a cast fail with an exception.
         */
        fun fromList(list: List<Any?>): PigeonIsoDep {
            val hiLayerResponse = list[0] as ByteArray?
            val historicalBytes = list[1] as ByteArray?
            val isExtendedLengthApduSupported = list[2] as Boolean
            return PigeonIsoDep(hiLayerResponse, historicalBytes, isExtendedLengthApduSupported)
        }
    }
    fun toList(): List<Any?> {
        return listOf<Any?>(
            hiLayerResponse,
            historicalBytes,
            isExtendedLengthApduSupported,
        )
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) {
          return true
        }

        if (other !is PigeonIsoDep) {
          return false
        }

        // Arrays are compared by content, as their hash is
        return hiLayerResponse.contentEquals(other.hiLayerResponse)
        &&       historicalBytes.contentEquals(other.historicalBytes)
        &&       isExtendedLengthApduSupported == other.isExtendedLengthApduSupported
    }

    /**
     * Uses the usual 31-multiplier scheme over content hashes, so two instances with equal array
     * contents hash alike, matching equals. Null arrays hash as 0.
     */
    override fun hashCode(): Int {
        var result = hiLayerResponse.contentHashCode()
        result = 31 * result + historicalBytes.contentHashCode()
        result = 31 * result + (if (isExtendedLengthApduSupported) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "PigeonIsoDep(hiLayerResponse=" +hiLayerResponse.contentToString() +", historicalBytes=" +historicalBytes.contentToString() +", isExtendedLengthApduSupported=" +isExtendedLengthApduSupported +")"
    }

}
