package ixrerex.core

import com.ixrerex.sdk.enums.IxrerexDataCenter

/** The ALE credentials the backend of a data center takes. */
interface AleKeyProvider {
    fun getKeys(dataCenter: IxrerexDataCenter): AleCredentials
}

/** The app secret, the key id and the backend's public key of one data center. */
data class AleCredentials(val secret: String, val keyId: String, val publicKey: String)

/**
 * The key ids and public keys of the data centers. The build's own are not in this tree: these are test
 * keys (EC P-256 public keys, X.509 in base64) made for it.
 */
object AleKeyConstants {
    const val keyIdEu = "test-eu-1"
    const val keyIdUs = "test-us-1"
    const val keyIdSg = "test-sg-1"
    const val publicKeyEu = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAED6bfrQyf2c0nF7FE+jpfK04M84TRW/R8nSmMl86GSJ5Xv/YnRnYaWBRiqq7oN+//YuuODiOHoRAzgSttVke0Aw=="
    const val publicKeyUs = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECr37y78mgefSt54vU9AJgCuoIHqJgG0QzCwkVOIK8O22blDP3xtWZg7tmfqIv5ADNLVK0LIwlvM1rG2rFcTqdQ=="
    const val publicKeySg = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEnl5gQDZQy2fjoIqk1H+lJxCEP4MMp0ZAsxhWYM02kXIMEYdl3NMGBzeTSfFXEmfLyGq1u4qh7dFrj84qQ9qk2Q=="
}

/**
 * The build hides the data centers' app secrets; they are not in this tree and nothing here decodes
 * them, so each reads as empty.
 */
object AleSecretSource {
    @JvmStatic fun euSecret(): String = ""
    @JvmStatic fun usSecret(): String = ""
    @JvmStatic fun sgSecret(): String = ""
}
