package com.jallelor.sdk.json

/** A failure of the frame cipher. */
class NetworkException2(cause: Throwable) : Exception(cause)
