/*
 * Holds the tag technology payloads that travel between Kotlin and Dart as plain lists. Each class
 * wraps the list it was built from, and fromList performs no checks on its length or element
 * types. Payloads C to J return that same list from toList, so a round trip through fromList and
 * toList gives back the list object that went in.
 */
package nfc.pigeon

/** Payloads A and B carry their values as the list itself: the codecs write `value` as it is. */
data class PigeonPayloadA(val value: List<Any?>) {
    /**
     * A and B have no toList; their list is reached through value.
     */
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadA(list)
    }
}

data class PigeonPayloadB(val value: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadB(list)
    }
}

/** Payloads C to J carry a technology's values in field order. */
data class PigeonPayloadC(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadC(list)
    }
    /**
     * Returns the wrapped list itself, with values in the order fromList received them.
     */
    fun toList(): List<Any?> = values
}

data class PigeonPayloadD(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadD(list)
    }
    fun toList(): List<Any?> = values
}

data class PigeonPayloadE(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadE(list)
    }
    fun toList(): List<Any?> = values
}

data class PigeonPayloadF(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadF(list)
    }
    fun toList(): List<Any?> = values
}

data class PigeonPayloadG(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadG(list)
    }
    fun toList(): List<Any?> = values
}

data class PigeonPayloadH(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadH(list)
    }
    fun toList(): List<Any?> = values
}

data class PigeonPayloadI(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadI(list)
    }
    fun toList(): List<Any?> = values
}

data class PigeonPayloadJ(val values: List<Any?>) {
    companion object {
        fun fromList(list: List<Any?>) = PigeonPayloadJ(list)
    }
    fun toList(): List<Any?> = values
}
