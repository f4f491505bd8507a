/*
 * Sends Kotlin-side events to Dart over Flutter basic message channels, encoding arguments with
 * the shared NfcMessageCodec. Each method opens a channel under its own fixed name. It sends its
 * argument wrapped in a one-element list and turns the asynchronous reply into a Result passed to
 * the caller's callback.
 */
package nfc.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
class NfcFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by NfcFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      NfcMessageCodec
    }
  }

  fun onAdapterStateChanged(stateArg: Long, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.nfc_manager.PigeonFlutterApi.onAdapterStateChanged"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // A list reply with more than one element is read as the code, message and details of a Dart
    // error. A shorter list means success, and any reply that is not a list, such as null, becomes
    // a connection error naming the channel.
    channel.send(listOf(stateArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(ChannelError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(createConnectionError(channelName)))
      }
    }
  }
  fun onTagDiscovered(tagArg: NfcTag, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.nfc_manager.PigeonFlutterApi.onTagDiscovered"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(tagArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(ChannelError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(createConnectionError(channelName)))
      }
    }
  }
}
