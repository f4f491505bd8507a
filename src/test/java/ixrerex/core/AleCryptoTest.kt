/*
 * Checks the SDK's crypto and transport helpers against plain JDK behaviour. Data sealed with
 * javax.crypto AES-GCM must come back unchanged through AESGCMInputStream, whether read whole or
 * byte by byte, and a single altered byte must make the stream throw. SafeAleCore must refuse new
 * requests after delete while still freeing requests handed to it. Tls12SocketFactory sockets are
 * handshaken against a local IdentityServer, once with a pinned key and once with none.
 */
package ixrerex.core

import android.os.Build
import com.ixrerex.ale.swig.AESGCMInputStream
import com.ixrerex.ale.swig.ALERequest
import com.ixrerex.ale.swig.ALESettings
import com.ixrerex.core.network.PinningTrustManager
import com.ixrerex.sdk.enums.IxrerexDataCenter
import java.io.ByteArrayInputStream
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pinning.KeyPinningConfig
import servers.IdentityServer

/** The SDK's crypto and transport pieces: decrypting stream, ALE core guard and keys, TLS 1.2 with pinning, device info. */
@RunWith(RobolectricTestRunner::class)
class AleCryptoTest {
    /**
     * Fixed seeds give the same 256-bit key and 96-bit IV on every run, so failures reproduce;
     * `encrypt` and every stream here share them.
     */
    private val key = ByteArray(32).also { Random(1).nextBytes(it) }
    private val iv = ByteArray(12).also { Random(2).nextBytes(it) }

    private fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal appends the 128-bit tag, making the output 16 bytes longer than the input. The
        // stream has to check it and return only the plaintext.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return cipher.doFinal(plain)
    }

    @Test
    fun streamDecryptsWhatAesGcmEncrypted() {
        // larger than one read, so later reads land at an offset of the caller's array
        val plain = ByteArray(20_000).also { Random(3).nextBytes(it) }
        val decrypted = AESGCMInputStream(ByteArrayInputStream(encrypt(plain)), key, iv).readAllBytes()
        assertArrayEquals(plain, decrypted)
    }

    @Test
    fun singleByteReadsAndSkipsGoThroughTheCipher() {
        val plain = ByteArray(100).also { Random(4).nextBytes(it) }
        val stream = AESGCMInputStream(ByteArrayInputStream(encrypt(plain)), key, iv)
        assertEquals(plain[0].toInt() and 0xff, stream.read())
        // After one read, skip(40) passes bytes 1 to 40. The next read returns plain[41], the 59
        // reads end at byte 99, and the following read gives -1.
        assertEquals(40L, stream.skip(40))
        assertArrayEquals(plain.copyOfRange(41, 100), ByteArray(59) { stream.read().toByte() })
        assertEquals(-1, stream.read())
    }

    @Test
    fun streamRefusesTamperedData() {
        val sealed = encrypt("document image".toByteArray())
        // Flipping the lowest bit of one ciphertext byte makes the tag check fail. Only
        // IllegalStateException is caught, so any other exception type fails the test.
        sealed[3] = (sealed[3].toInt() xor 1).toByte()
        try {
            AESGCMInputStream(ByteArrayInputStream(sealed), key, iv).readAllBytes()
            fail("tampered data decrypted")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun deletedAleCoreRefusesRequestsAndFreesLeftOnes() {
        val core = SafeAleCore(ALESettings())
        val request = core.createRequest()
        var freed = false
        val leftOver = object : ALERequest() {
            override fun delete() {
                freed = true
            }
        }
        // A request made before delete is destroyed normally. After delete, createRequest throws
        // with the message checked below.
        core.destroyRequest(request)
        core.delete()
        try {
            core.createRequest()
            fail("request from a deleted core")
        } catch (expected: Exception) {
            assertEquals("AleCore instance not valid", expected.message)
        }
        // Even after delete, destroyRequest still calls delete on the request it is given.
        core.destroyRequest(leftOver)
        assertTrue(freed)
    }

    @Test
    fun eachDataCenterGetsItsOwnKeys() {
        val keys = AleKeysByDataCenter()
        assertEquals(AleKeyConstants.keyIdEu, keys.getKeys(IxrerexDataCenter.EU).keyId)
        assertEquals(AleKeyConstants.publicKeyUs, keys.getKeys(IxrerexDataCenter.US).publicKey)
        assertEquals(AleKeyConstants.keyIdSg, keys.getKeys(IxrerexDataCenter.SG).keyId)
    }

    @Test
    fun socketsSpeakTls12AndOnlyToPinnedKeys() {
        IdentityServer(setOf("t")).use { server ->
            val port = java.net.URI(server.baseUrl()).port
            // The pins come from KeyPinningConfig.fromSettings for localhost, and the socket must
            // enable and negotiate exactly TLSv1.2.
            val pinned = Tls12SocketFactory(arrayOf(PinningTrustManager("localhost", KeyPinningConfig.fromSettings("localhost"))))
            (pinned.createSocket("localhost", port) as SSLSocket).use { socket ->
                assertArrayEquals(arrayOf("TLSv1.2"), socket.enabledProtocols)
                socket.startHandshake()
                assertEquals("TLSv1.2", socket.session.protocol)
            }
            // The same server with an empty pin set must fail the handshake.
            val unpinned = Tls12SocketFactory(arrayOf(PinningTrustManager("localhost", KeyPinningConfig("localhost", emptySet()))))
            (unpinned.createSocket("localhost", port) as SSLSocket).use { socket ->
                try {
                    socket.startHandshake()
                    fail("handshake without a pinned key")
                } catch (expected: SSLHandshakeException) {
                }
            }
        }
    }

    @Test
    fun deviceInfoDescribesTheDevice() {
        // Values are compared with Build fields as Robolectric reports them.
        val info = DeviceInfo.buildDeviceInfo()
        assertEquals("Android", info.getString("sdk-platform"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(Build.VERSION.RELEASE, info.getString("software-version"))
    }
}
