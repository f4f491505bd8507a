/*
 * Helpers that give an object's runtime simple class name and the Base64 text of a byte array.
 */
package com.jallelor.sdk.encoder.stats

internal val Any.simpleName: String
    get() = this::class.java.simpleName

internal fun simpleNameOf(any: Any): String = any.simpleName

internal fun ByteArray.toBase64(): String = PlatformUtils.toBase64(this)
