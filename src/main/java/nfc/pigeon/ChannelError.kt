package nfc.pigeon

/**
 * Error carried back from the Dart side: code, message and optional details.
 */
class ChannelError(
  val code: String,
  override val message: String?,
  val details: Any?
) : Throwable()
