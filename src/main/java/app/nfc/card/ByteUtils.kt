/*
 * Converts between hex strings, byte arrays and fixed-width integers, and derives an
 * Ethereum-style address from a hex public key through web3j. Each conversion is a top-level
 * extension, and the alias functions and the ByteUtils object only delegate to them, so changing
 * an extension changes every entry point.
 */
package app.nfc.card

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.web3j.crypto.Keys

fun String.toEthAddress(): String {
    // Drops the first two characters, whatever they are, then reads the rest as hex; BigInteger(1,
    // b) treats the bytes as a positive number.
    val str = substring(2)
    val b = str.hexToBytes()
    return "0x" + Keys.getAddress(BigInteger(1, b))
}

fun String.hexToBytes(): ByteArray {
    val len = length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        // Each pair of characters becomes one byte, ignoring case: for "1f", high is 1 and low is
        // 15, giving 0x1F at index 0.
        val highNibble = "0123456789ABCDEF".indexOf(this[i].uppercaseChar())
        val lowNibble = "0123456789ABCDEF".indexOf(this[i+1].uppercaseChar())
        data[i shr 1] = (lowNibble or (highNibble shl 4)).toByte()
        i += 2
    }
    return data
}

fun Long.longToLittleEndianBytes(): ByteArray {
    val bb = ByteBuffer.allocate(8)
    bb.order(ByteOrder.LITTLE_ENDIAN)
    // For example, 5L becomes 05 00 00 00 00 00 00 00, lowest byte first.
    bb.putLong(this)
    return bb.array()
}

fun Int.intToBigEndianBytes(): ByteArray {
    val bb = ByteBuffer.allocate(4)
    bb.order(ByteOrder.BIG_ENDIAN)
    bb.putInt(this)
    return bb.array()
}

fun Int.intToLittleEndianBytes(): ByteArray {
    val bb = ByteBuffer.allocate(4)
    bb.order(ByteOrder.LITTLE_ENDIAN)
    bb.putInt(this)
    return bb.array()
}

fun ByteArray.bytesToHex(has0x:Boolean=false): String {
    if (isEmpty()) {
        return ""
    }
    val sb = StringBuilder()
    if (has0x) {
        sb.append("0x")
    }
    for (b in this) {
        // %02x prints a Byte as unsigned with two digits, so -1 becomes ff.
        sb.append(String.format("%02x", b))
    }
    return sb.toString()
}

// Reads the first two bytes as a big-endian unsigned short
fun ByteArray.bytesToUnsignedShort(): Int {
    val bb = ByteBuffer.wrap(byteArrayOf(this[0], this[1]))
    bb.order(ByteOrder.BIG_ENDIAN)
    // The mask undoes sign extension: bytes FF FE read as the short -2, and -2 and 0xFFFF is
    // 65534.
    return bb.short.toInt() and 0xFFFF
}

fun String.hexStringToByteArray(): ByteArray = hexToBytes()

fun String.hex2ByteArray(): ByteArray = hexToBytes()

fun Int.toLittleEndianBytes(): ByteArray = intToLittleEndianBytes()

fun Long.toLittleEndianBytes(): ByteArray = longToLittleEndianBytes()

/** The helpers above as plain functions, for callers that use `ByteUtils.x(value)`. */
object ByteUtils {
    @JvmStatic fun hexToBytes(hex: String): ByteArray = hex.hexToBytes()
    // @JvmOverloads gives Java callers a one-argument form, which writes no 0x prefix.
    @JvmStatic @JvmOverloads fun bytesToHex(bytes: ByteArray, has0x: Boolean = false): String = bytes.bytesToHex(has0x)
    @JvmStatic fun intToBigEndianBytes(value: Int): ByteArray = value.intToBigEndianBytes()
    @JvmStatic fun intToLittleEndianBytes(value: Int): ByteArray = value.intToLittleEndianBytes()
    @JvmStatic fun longToLittleEndianBytes(value: Long): ByteArray = value.longToLittleEndianBytes()
    @JvmStatic fun bytesToUnsignedShort(bytes: ByteArray): Int = bytes.bytesToUnsignedShort()
    @JvmStatic fun toEthAddress(hex: String): String = hex.toEthAddress()
}
