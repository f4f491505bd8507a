package com.amazonaws.amplify.amplify_secure_storage.pigeons

/**
 * Error a pigeon host API throws to reach Dart with its own code, message and details.
 */
class FlutterError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
