package ixrerex.nfc

/**
 * The steps of a chip read, in the order they are reported. NfcScanPart turns the ordinal into
 * progress, so INIT stays first and FACE_IMAGE, which is skipped without the image download, last.
 */
enum class CheckType {
    INIT,
    BAC_CHECK,
    READ_LDS,
    ADDITIONAL_DATA,
    PASSIVE_AUTH_HASH_CHECK,
    PASSIVE_AUTH_DSC_CHECK,
    PASSIVE_AUTH_ROOT_CERT_CHECK,
    ACTIVE_AUTH_CHECK,
    FACE_IMAGE
}
