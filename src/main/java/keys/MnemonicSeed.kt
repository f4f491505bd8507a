/*
 * Runs PBKDF2-HMAC-SHA512 blocks with the mnemonic as HMAC key and "mnemonic" plus passphrase as
 * salt. toSeed requests each block from pbkdf2Block, and the caller's iteration count shortens how
 * many rounds each block runs.
 */
package keys

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MnemonicSeed {
// one PBKDF2-HMAC-SHA512 block over 2048 - iterations rounds;
// returns the xor-accumulated block and the last HMAC output
  private fun pbkdf2Block(password: String, salt: String, iterations: Int, blockNum: Int): Pair<ByteArray, ByteArray> {
    val hmacSigner = Mac.getInstance("HmacSHA512")
    val key = SecretKeySpec(password.toByteArray(StandardCharsets.UTF_8),
        "HmacSHA512")
    hmacSigner.init(key)
    var tempHash: ByteArray? = null
    var startHash: ByteArray? = null
    var currentHash: ByteArray? = null

// U1 = PRF(password, salt || int32(blockNum))

    for (i in 0 until 2048 - iterations) {
      if (i == 0) {
        val strSalt = salt.toByteArray(StandardCharsets.UTF_8)
        val bytes = ByteBuffer.allocate(4)
        bytes.order(ByteOrder.BIG_ENDIAN)
        bytes.putInt(blockNum)
        val bytesSalt = bytes.array()
        val dataToHash = ByteArray(strSalt.size + bytesSalt.size)
        System.arraycopy(strSalt, 0, dataToHash, 0, strSalt.size)
        System.arraycopy(bytesSalt, 0, dataToHash, strSalt.size, bytesSalt.size)
        startHash = hmacSigner.doFinal(dataToHash)
        hmacSigner.reset()
        // After one round both results are the same array; from round two on, tempHash holds the
        // newest U value, which a further round would hash next.
        tempHash = startHash
      } else {
        currentHash = hmacSigner.doFinal(tempHash!!)
        hmacSigner.reset()
        tempHash = currentHash
        // xor each byte U_i
        for (j in startHash!!.indices) {
          startHash[j] = (startHash[j].toInt() xor currentHash[j].toInt()).toByte()
        }
      }
    }
    return Pair(startHash!!, tempHash!!)
  }

  // derives the seed blocks from mnemonic and "mnemonic" + passphrase with pbkdf2
  fun toSeed(mnemonic: String, passphrase: String, iteration: Int): List<Pair<ByteArray, ByteArray>> {
    val salt = "mnemonic$passphrase"


    var seeds = listOf<Pair<ByteArray, ByteArray>>()
    try {
      val max = Math.pow(2.0, 32.0) - 1
      val hLen = 20.0
      if (!(64.0 <= hLen * max)) {
        throw IllegalArgumentException("derived key too long")
      }
      // ceil(64 / 20) gives four blocks, so the list holds four pairs, with block numbers starting
      // at 1.
      val blockCount = Math.ceil(64.0 / hLen).toInt()
      for (i in 1..blockCount) {
        val block = pbkdf2Block(mnemonic, salt, iteration, i)
        seeds  = seeds + Pair(block.first, block.second)
      }

      return seeds
    } catch (ex: Exception) {
      throw RuntimeException(ex)
    }

  }
}
