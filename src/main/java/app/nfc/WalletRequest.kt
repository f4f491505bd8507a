/*
 * Base for card wallet requests. It holds the request id, tag, card id, CA key, mutable PIN, the
 * shared NfcCardSession and an optional event sink. Subclasses implement execute and report
 * through a resultHandler that takes a Kotlin Result. Every failure reaches that handler as a
 * WalletException wrapping an ErrorCode. sendErrorResponse fails with a code chosen by the caller,
 * plus optional detail. handleError derives the code from a thrown exception, turning NfcException
 * codes into ErrorCode values and anything else into Undefined.
 */
package app.nfc

import android.nfc.Tag
import app.nfc.wallet.NfcCardSession
import app.wallet.ErrorCode
import app.nfc.error.NfcErrorCode
import exceptions.NfcException
import io.flutter.plugin.common.EventChannel

abstract class WalletRequest(
    val requestId: String,
    val tag: Tag?,
    val cardId: String?,
    val caPublicKey: String,
    var pinCode: String?,
    val wallet: NfcCardSession
) {
    /**
     * Stays null unless set from outside; callers push events with ?. so a null sink silently
     * drops them.
     */
    var eventSink: EventChannel.EventSink? = null

    /**
     * The event names double as response values: disconnectedResponse and disconnectResponse both
     * return executeEvent, and connectFailResponse returns connectFailEvent.
     */
    companion object {
        val executeEvent = "walletExecuteEvent"
        val connectFailEvent = "walletConnectFailEvent"
        val passwordCreatedEvent = "walletPasswordCreatedEvent"

        fun connectFailResponse() = connectFailEvent
        fun disconnectedResponse() = executeEvent
        fun disconnectResponse() = executeEvent
    }

    abstract fun execute(resultHandler: (Result<Any>) -> Unit)

    /**
     * The error code and the optional detail live only in these fields; the Exception superclass
     * gets no message, so its message is null.
     */
    class WalletException(val error: ErrorCode, val detail: String? = null) : Exception()

    /**
     * Only the mapped code is kept: the WalletException carries no detail and no cause, so the
     * original throwable's message and stack are not passed on.
     */
    fun handleError(throwable: Throwable, resultHandler: (Result<Any>) -> Unit) {
        val errorType = mapToErrorType(throwable)
        val walletException = WalletException(errorType)
        resultHandler(Result.failure(walletException))
    }

    /**
     * Reports a caller-chosen code, plus optional detail such as "pin null", as a failed Result
     * without throwing.
     */
    fun sendErrorResponse(errorType: ErrorCode, resultHandler: (Result<Any>) -> Unit, detail: String? = null) {
        val exception = WalletException(errorType, detail)
        resultHandler(Result.failure(exception))
    }

    private fun mapToErrorType(throwable: Throwable): ErrorCode {
        // Only NfcException is inspected; any other throwable, including runtime errors, maps to
        // Undefined.
        return when (throwable) {
            is NfcException -> {
                // An NfcErrorCode with no branch below falls to the else and maps to Undefined.
                when (throwable.errorCode) {
                    // Several low-level codes collapse into one bucket. UNIDENTIFIED,
                    // DATA_VERIFY_FAILED, NFC_ERROR, NFC_IS_SENDING, NFC_INIT_FAIL and DATA_EMPTY
                    // all become HardwareError.
                    NfcErrorCode.UNIDENTIFIED -> ErrorCode.HardwareError
                    NfcErrorCode.CARD_PID_INCORRECT -> ErrorCode.CardIncorrect
                    NfcErrorCode.CARD_LOCKED -> ErrorCode.CardLocked
                    // CARD_SYSTEM_ERROR shares CardCertStateError with CARD_CERT_STATE_ERROR, so
                    // callers cannot tell the two apart.
                    NfcErrorCode.CARD_SYSTEM_ERROR -> ErrorCode.CardCertStateError
                    NfcErrorCode.DATA_VERIFY_FAILED -> ErrorCode.HardwareError
                    // Losing the NFC connection is reported as TagLoss, which is different from
                    // the TagConnectionFail that requests send when connecting fails.
                    NfcErrorCode.NFC_DISCONNECTED -> ErrorCode.TagLoss
                    NfcErrorCode.NFC_ERROR -> ErrorCode.HardwareError
                    NfcErrorCode.NFC_IS_SENDING -> ErrorCode.HardwareError
                    NfcErrorCode.NFC_INIT_FAIL -> ErrorCode.HardwareError
                    NfcErrorCode.DATA_EMPTY -> ErrorCode.HardwareError
                    // The CLA, INS, P1_P2 and LC_LE codes each map to their own ErrorCode, so
                    // these card errors stay distinct.
                    NfcErrorCode.CLA -> ErrorCode.Cla
                    NfcErrorCode.INS -> ErrorCode.Ins
                    NfcErrorCode.P1_P2 -> ErrorCode.P1P2
                    NfcErrorCode.LC_LE -> ErrorCode.Lcle
                    NfcErrorCode.UNIDENTIFIED_APPLET -> ErrorCode.UnidentifiedApplet
                    NfcErrorCode.CARD_CERT_FAIL -> ErrorCode.CardCertFail
                    NfcErrorCode.CARD_CERT_STATE_ERROR -> ErrorCode.CardCertStateError
                    // From here, each password, session-key, wallet, signing, public-key,
                    // blockchain and wallet-info code maps one-to-one onto a matching ErrorCode.
                    NfcErrorCode.PASSWORD_BUILD_FAIL -> ErrorCode.PasswordBuild
                    NfcErrorCode.PASSWORD_FORMAT_FAIL -> ErrorCode.PasswordFormat
                    NfcErrorCode.PASSWORD_AUTH_FAIL -> ErrorCode.PasswordAuth
                    NfcErrorCode.PASSWORD_STATE_ERROR -> ErrorCode.PasswordStateError
                    NfcErrorCode.BUILD_SK_AUTH_FAIL -> ErrorCode.BuildSkAuth
                    NfcErrorCode.BUILD_SK_EPIN_CERT_RAND_FAIL -> ErrorCode.BuildSkEpinCertRandom
                    NfcErrorCode.BUILD_SK_NO_INIT_PASSWORD -> ErrorCode.BuildSkNoInitPassword
                    NfcErrorCode.BUILD_SK_PIN_LIMITED_ERROR -> ErrorCode.BuildSkPinLimited
                    NfcErrorCode.BUILD_SK_STATE_ERROR -> ErrorCode.BuildSkStateError
                    NfcErrorCode.CREATE_WALLET_BUILD_FAIL -> ErrorCode.CreateWalletBuild
                    NfcErrorCode.CREATE_WALLET_STATE_ERROR -> ErrorCode.CreateWalletStateError
                    NfcErrorCode.CREATE_WALLET_MAC_ERROR -> ErrorCode.CreateWalletMac
                    NfcErrorCode.RECOVERY_WALLET_BUILD_FAIL -> ErrorCode.RecoveryWalletBuild
                    NfcErrorCode.RECOVERY_WALLET_STATE_ERROR -> ErrorCode.RecoveryWalletStateError
                    NfcErrorCode.RECOVERY_WALLET_MAC_ERROR -> ErrorCode.RecoveryWalletMac
                    NfcErrorCode.CHANGE_PASSWORD_AUTH_FAIL -> ErrorCode.ChangePasswordAuth
                    NfcErrorCode.CHANGE_PASSWORD_STATE_ERROR -> ErrorCode.ChangePasswordStateError
                    NfcErrorCode.CHANGE_PASSWORD_MODIFIED_FAIL -> ErrorCode.ChangePasswordModified
                    NfcErrorCode.CHANGE_PASSWORD_NOT_INIT -> ErrorCode.ChangePasswordNotInit
                    NfcErrorCode.TX_SIGN_AUTH_FAIL -> ErrorCode.TxSignAuth
                    NfcErrorCode.TX_SIGN_STATE_ERROR -> ErrorCode.TxSignState
                    NfcErrorCode.TX_SIGN_NO_WALLET -> ErrorCode.TxSignNoWallet
                    NfcErrorCode.RETRIEVE_PBK_AUTH_FAIL -> ErrorCode.RetrievePublicAuth
                    NfcErrorCode.RETRIEVE_PBK_INDEX_FAIL -> ErrorCode.RetrievePublicIndex
                    NfcErrorCode.RETRIEVE_PBK_WALLET_FAIL -> ErrorCode.RetrievePublicWallet
                    NfcErrorCode.RETRIEVE_PBK_STATE_ERROR -> ErrorCode.RetrievePublicState
                    NfcErrorCode.NEW_BLOCKCHAIN_ALG_ERROR -> ErrorCode.NewBlockchainAlgError
                    NfcErrorCode.NEW_BLOCKCHAIN_AUTH_ERROR -> ErrorCode.NewBlockchainAuthError
                    NfcErrorCode.NEW_BLOCKCHAIN_CMD_NO_SUPPORT -> ErrorCode.NewBlockchainCommandNotSupport
                    NfcErrorCode.NEW_BLOCKCHAIN_CREATE_FAIL -> ErrorCode.NewBlockchainCreateFail
                    NfcErrorCode.NEW_BLOCKCHAIN_NO_WALLET -> ErrorCode.NewBlockchainNoWallet
                    NfcErrorCode.NEW_BLOCKCHAIN_WALLET_LIMITED -> ErrorCode.NewBlockchainWalletLimited
                    NfcErrorCode.NEW_BLOCKCHAIN_STATE_ERROR -> ErrorCode.NewBlockchainStateError
                    NfcErrorCode.WALLET_INFO_AUTH_ERROR -> ErrorCode.WalletInfoAuthError
                    NfcErrorCode.WALLET_INFO_STATE_ERROR -> ErrorCode.WalletInfoStateError
                    else -> ErrorCode.Undefined
                }
            }
            else -> ErrorCode.Undefined
        }
    }
}
