package nfc.pigeon

/**
 * Error carried back from the Dart side: code, message and optional details.
 */
class ChannelError(
  val code: String,
  override val message: String?,
  val details: Any?
) : Throwable()

/** The error for a message that no Dart handler answered on [channelName]. */
fun createConnectionError(channelName: String): ChannelError {
  return ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}
