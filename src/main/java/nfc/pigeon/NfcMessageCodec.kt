/*
 * Extends Flutter's standard message codec with the NFC data classes so they can cross the
 * platform channel. Writing puts a custom type byte in front of the object's encoded form. Reading
 * maps that byte back to its class, whose fromList rebuilds the object from the nested value. Any
 * other value or type byte falls through to the standard codec.
 */
package nfc.pigeon

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object NfcMessageCodec : StandardMessageCodec() {
  /**
   * Type bytes arrive as signed bytes, so the values 128 to 139 written by writeValue show up here
   * as -128 to -117. For example, a tag written as 139 is read back under -117.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-128).toByte() -> {
        // The nested value is decoded with the standard rules, and if it is not a list the branch
        // yields null instead of an object. The same pattern repeats for every type byte below.
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonIsoDep.fromList(value)
        }
      }
      (-127).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadC.fromList(value)
        }
      }
      (-126).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadD.fromList(value)
        }
      }
      (-125).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadE.fromList(value)
        }
      }
      (-124).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadA.fromList(value)
        }
      }
      (-123).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadB.fromList(value)
        }
      }
      (-122).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadF.fromList(value)
        }
      }
      (-121).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadG.fromList(value)
        }
      }
      (-120).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadH.fromList(value)
        }
      }
      (-119).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadI.fromList(value)
        }
      }
      (-118).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadJ.fromList(value)
        }
      }
      (-117).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          NfcTag.fromList(value)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Each branch writes one type byte and then recursively writes a nested value, which in most
   * branches is the list from toList. The standard codec then encodes that list element by
   * element.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is PigeonIsoDep -> {
        // stream.write takes an Int but keeps only its low eight bits, so 128 goes out as 0x80,
        // which readValueOfType sees as -128.
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadC -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadD -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadE -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadA -> {
        // For PigeonPayloadA and PigeonPayloadB the nested value is the object's value field
        // itself, not a list from toList.
        stream.write(132)
        writeValue(stream, value.value)
      }
      is PigeonPayloadB -> {
        stream.write(133)
        writeValue(stream, value.value)
      }
      is PigeonPayloadF -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadG -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadH -> {
        stream.write(136)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadI -> {
        stream.write(137)
        writeValue(stream, value.toList())
      }
      is PigeonPayloadJ -> {
        stream.write(138)
        writeValue(stream, value.toList())
      }
      is NfcTag -> {
        stream.write(139)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
