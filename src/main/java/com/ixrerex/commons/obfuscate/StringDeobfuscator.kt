package com.ixrerex.commons.obfuscate

/**
 * The SDK's string-obfuscation runtime hides some strings of the build. It is not part of this tree: this
 * one decodes nothing, so a hidden string reads as empty (the payloads in the tree are empty as well).
 */
object StringDeobfuscator {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun deobfuscate(payload: ByteArray, seed: Long): String = ""
}
