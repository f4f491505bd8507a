package ixrerex.nfc

/**
 * Verdict of a check; the ordinal goes to the backend, and MrtdResultModel reports 2 when a check
 * has no result, so NOT_AVAILABLE stays at ordinal 2.
 */
enum class ResultStatus {
    SUCCESSFUL,
    FAILED,
    NOT_AVAILABLE,
    ERROR
}
