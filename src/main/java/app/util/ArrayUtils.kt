package app.util

object ArrayUtils {
    /** Bytes from start (inclusive) to end (exclusive), as a copy. */
    fun subArray(data: ByteArray, start: Int, end: Int): ByteArray = data.copyOfRange(start, end)

    fun copyOfRange(data: ByteArray, start: Int, end: Int): ByteArray = data.copyOfRange(start, end)

    /** Reverses in place. */
    fun reverse(data: ByteArray) = data.reverse()
}
