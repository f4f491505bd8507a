package ixrerex.core

import com.ixrerex.sdk.enums.IxrerexDataCenter

class AleKeysByDataCenter : AleKeyProvider {

    @JvmField
    val euKeys = AleCredentials(
        AleSecretSource.euSecret(),
        AleKeyConstants.keyIdEu,
        AleKeyConstants.publicKeyEu
    )

    @JvmField
    val usKeys = AleCredentials(
        AleSecretSource.usSecret(),
        AleKeyConstants.keyIdUs,
        AleKeyConstants.publicKeyUs
    )

    @JvmField
    val sgKeys = AleCredentials(
        AleSecretSource.sgSecret(),
        AleKeyConstants.keyIdSg,
        AleKeyConstants.publicKeySg
    )

    override fun getKeys(dataCenter: IxrerexDataCenter): AleCredentials {
        // With no else branch, this when must cover every IxrerexDataCenter, so adding a data center
        // breaks compilation until its credentials are mapped here.
        return when (dataCenter) {
            IxrerexDataCenter.EU -> euKeys
            IxrerexDataCenter.US -> usKeys
            IxrerexDataCenter.SG -> sgKeys
        }
    }
}
