package exceptions

import app.nfc.error.NfcErrorCode

/** A card or reader failure; WalletRequest maps errorCode to the channel's ErrorCode. */
open class NfcException(val errorCode: NfcErrorCode) : Exception(errorCode.name)

class CardCertException(errorCode: NfcErrorCode) : NfcException(errorCode)
class PasswordException(errorCode: NfcErrorCode) : NfcException(errorCode)
class BuildSessionKeyException(errorCode: NfcErrorCode) : NfcException(errorCode)
class CreateWalletException(errorCode: NfcErrorCode) : NfcException(errorCode)
class RecoveryWalletException(errorCode: NfcErrorCode) : NfcException(errorCode)
class ChangePasswordException(errorCode: NfcErrorCode) : NfcException(errorCode)
class TxSignException(errorCode: NfcErrorCode) : NfcException(errorCode)
class RetrievePbkException(errorCode: NfcErrorCode) : NfcException(errorCode)

/** The presented card is not the one the session is bound to; serial is the bound card's. */
class CardMismatchException(val serial: String) : NfcException(NfcErrorCode.CARD_PID_INCORRECT)
