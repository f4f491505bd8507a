package com.jallelor.sdk.json

/** A failure of the frame cipher. */
class CipherException(cause: Throwable) : Exception(cause)
