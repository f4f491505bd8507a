package app.script

import org.bitcoinj.script.Script
import java.io.ByteArrayOutputStream

/**
 * Script and witness item push: [pushData] gives the length prefix (or OP_PUSHDATA form) followed by
 * the data, not a digest.
 */
object ScriptPush {
    @JvmStatic
    fun pushData(data: ByteArray): ByteArray = ByteArrayOutputStream().also { Script.writeBytes(it, data) }.toByteArray()
}
