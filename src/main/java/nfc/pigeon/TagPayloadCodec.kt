/*
 * A file-private codec that extends Flutter's standard codec for the two payload types A and B. It
 * writes a type byte from 128 upward before the payload's value field. On reading it maps the
 * signed bytes -128 to -126 back to those classes through fromList.
 */
package nfc.pigeon

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

private object TagPayloadCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-128).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadA.fromList(value)
        }
      }
      (-127).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadA.fromList(value)
        }
      }
      (-126).toByte() -> {
        val value = (readValue(buffer) as? List<*>)
        if (value == null) {
          null
        } else {
          PigeonPayloadB.fromList(value)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Branches are tested in order, so a PigeonPayloadA always matches the first and is tagged 128.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is PigeonPayloadA -> {
        stream.write(128)
        writeValue(stream, value.value)
      }
      is PigeonPayloadA -> {
        stream.write(129)
        writeValue(stream, value.value)
      }
      is PigeonPayloadB -> {
        stream.write(130)
        writeValue(stream, value.value)
      }
      else -> super.writeValue(stream, value)
    }
  }
}
