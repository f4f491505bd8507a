package com.jallelor.sdk.encoder

/** Joins the token and the hashes of the frames sent so far into the frame key material. */
internal object KeyPartAggregator {
    fun aggregate(token: ByteArray, keyParts: List<ByteArray>): ByteArray =
        keyParts.fold(token) { acc, part -> acc + part }
}
