package com.ixrerex.ale.swig

import java.io.FilterInputStream
import java.io.InputStream

class AESGCMInputStream(input: InputStream, key: ByteArray, iv: ByteArray) :
    FilterInputStream(input) {

    private val source: InputStream
    private val cipher: AESGCM = AESGCM()

    private var buffer: ByteArray
    private var finished = false

    init {
        buffer = ByteArray(0)
        source = input
        cipher.setKey(key)
        cipher.setIV(iv)
        cipher.setMode(0)
        cipher.init()
    }

    override fun read(): Int {
        // One byte through the cipher; a read that only feeds the cipher gives 0 bytes and is repeated.
        val one = ByteArray(1)
        var nread = 0
        while (nread == 0) {
            nread = read(one, 0, 1)
        }
        return if (nread == -1) -1 else one[0].toInt() and 0xff
    }

    override fun read(output: ByteArray): Int {
        return read(output, 0, output.size)
    }

    override fun read(output: ByteArray, offset: Int, length: Int): Int {
        // The buffer only grows and is reused across reads, so it can be larger than length.
        if (buffer.size < length) {
            buffer = ByteArray(length)
        }
        val nread = source.read(buffer, 0, length)
        var result = -1

        if (nread != -1) {
            result = cipher.update(buffer, nread, output, offset)
        } else if (!finished) {
            finished = true
            result = cipher.finish(output, offset)
        } else {
            // Output of the last block that did not fit the caller's array is handed out first.
            result = cipher.update(buffer, 0, output, offset).takeIf { it > 0 } ?: -1
        }
        return result
    }

    override fun skip(n: Long): Long {
        // Skipped bytes are decrypted and dropped, so the cipher stays at the stream's position.
        var skipped = 0L
        while (skipped < n) {
            val nread = read(ByteArray(minOf(n - skipped, 8192L).toInt()))
            if (nread == -1) break
            skipped += nread
        }
        return skipped
    }

    override fun available(): Int {
        return source.available()
    }

    override fun close() {
        source.close()
    }

    /**
     * Mark and reset are not offered, as the cipher state advances with each read.
     */
    override fun markSupported(): Boolean {
        return false
    }
}
