package com.jallelor.sdk.signing

/** The device key could not be read or used. */
class AssuranceException(message: String, cause: Throwable? = null) : Exception(message, cause)
