/*
 * Holds one IsoDep connection to an NFC card and exchanges APDUs with it off the main thread.
 * connect must succeed first: it opens the tag on a worker thread, sets ready, and reports through
 * callback and listener on the main looper. sendCommands then runs its commands in order on
 * another worker thread. It decodes each reply, turns card error codes into typed exceptions and
 * checks the certificate against the bound card id. A single ReentrantLock, waited on for up to
 * five seconds, keeps connect and each batch of commands from overlapping.
 */
package app.nfc.card

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import app.crypto.CryptoCodec
import app.crypto.CardCertificate
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import exceptions.BuildSessionKeyException
import exceptions.CardCertException
import exceptions.CardMismatchException
import exceptions.ChangePasswordException
import exceptions.CreateWalletException
import exceptions.NfcException
import exceptions.PasswordException
import exceptions.RecoveryWalletException
import exceptions.RetrievePbkException
import exceptions.TxSignException
import pin.NfcPinLimited
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

class CardSession {
    /**
     * True only after isoDep.connect succeeded; close clears it, so the next connect opens the tag
     * again instead of reusing the old link.
     */
    private var ready = false;
    private lateinit var isoDep: IsoDep
    private val lock = ReentrantLock()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Every connect call sets this, even when it reuses the connection; an empty value turns off
     * the card identity check.
     */
    private var bindingCardId = ""
    var pinRetryEnabled = false

    var listener: SessionListener? = null
    /**
     * callback hears only connect outcomes, while listener also gets send start, results, finish
     * and errors; a failed connect reaches callback alone.
     */
    var callback: ConnectCallback? = null

    fun close() {
        try {
            // Any failure here, including isoDep never having been set, is swallowed, so close can
            // be called at any time.
            ready = false
            isoDep.close()
        } catch (e: Exception) {
        }
    }

    fun connect(tag: Tag, bindingCardId: String = "") {
        thread {
            this.bindingCardId = bindingCardId

            if (lock.tryLock(5, TimeUnit.SECONDS)) {
                try {
                    // An open connection is kept and the new tag is not looked at; both receivers
                    // are told it is connected.
                    if (ready) {
                        handler.post {
                            callback?.onConnected()
                            listener?.onConnected()
                        }
                        return@thread
                    }
                    isoDep = IsoDep.get(tag)
                    try {
                        // Transceive calls may block for up to 15000 ms before failing.
                        isoDep.setTimeout(15000)
                        isoDep.connect()
                        ready = true
                        handler.post {
                            callback?.onConnected()
                            listener?.onConnected()
                        }
                    } catch (ex: IOException) {
                        // ready stays false, so sendCommands keeps refusing until a later connect
                        // works.
                        handler.post {
                            callback?.onConnectFailed()
                        }
                    }
                } finally {
                    lock.unlock()
                }
            } else {
                handler.post {
                    callback?.onConnectFailed()
                }
            }
        }
    }

    fun sendCommands(vararg commands: CryptoCodec) {
        // These checks run on the caller's thread and report to listener directly, before any
        // worker thread starts and before onSendStart.
        if (!isoDep.isConnected) {
            listener?.onError(NfcException(NfcErrorCode.NFC_DISCONNECTED))
            return
        }
        if (!ready) {
            listener?.onError(NfcException(NfcErrorCode.NFC_INIT_FAIL))
            return
        }
        thread {
            try {
                handler.post { listener?.onSendStart() }
                // If another exchange holds the lock for more than five seconds, the catch below
                // reports NFC_IS_SENDING. In that case no onSendFinish is posted, although
                // onSendStart already was.
                if (!lock.tryLock(5, TimeUnit.SECONDS)) {
                    throw NfcException(NfcErrorCode.NFC_IS_SENDING)
                }

                try {
                    for (command in commands) {
                        val apdu = command.apdu
                        val response = isoDep.transceive(apdu)
                        val decoded = command.decode(response)
                        val commandResult = CommandResult(command, decoded)
                        // The first failing reply ends the batch: results of earlier commands are
                        // already posted, and later commands are never sent. Codes are grouped by
                        // operation into exception types, and any code not listed becomes a plain
                        // NfcException.
                        if (commandResult.hasError()) {
                            when (val errCode = commandResult.getErrorCode()!!) {
                                NfcErrorCode.CARD_CERT_STATE_ERROR, NfcErrorCode.CARD_CERT_FAIL -> throw CardCertException(
                                    errCode
                                )

                                NfcErrorCode.PASSWORD_AUTH_FAIL, NfcErrorCode.PASSWORD_BUILD_FAIL,NfcErrorCode.PASSWORD_FORMAT_FAIL, NfcErrorCode.PASSWORD_STATE_ERROR -> throw PasswordException(
                                    errCode
                                )

                                NfcErrorCode.BUILD_SK_PIN_LIMITED_ERROR -> {
                                    if(!pinRetryEnabled){
                                        // Hand the PIN limit off; the remaining commands are not sent
                                        // and the request still ends with the PIN-limit error.
                                        NfcPinLimited.notifyLimited()
                                    }
                                    throw BuildSessionKeyException(errCode)
                                }

                                NfcErrorCode.BUILD_SK_AUTH_FAIL, NfcErrorCode.BUILD_SK_EPIN_CERT_RAND_FAIL, NfcErrorCode.BUILD_SK_NO_INIT_PASSWORD, NfcErrorCode.BUILD_SK_STATE_ERROR -> throw BuildSessionKeyException(
                                    errCode
                                )

                                NfcErrorCode.CREATE_WALLET_BUILD_FAIL, NfcErrorCode.CREATE_WALLET_MAC_ERROR, NfcErrorCode.CREATE_WALLET_STATE_ERROR -> throw CreateWalletException(
                                    errCode
                                )

                                NfcErrorCode.RECOVERY_WALLET_BUILD_FAIL, NfcErrorCode.RECOVERY_WALLET_MAC_ERROR, NfcErrorCode.RECOVERY_WALLET_STATE_ERROR -> throw RecoveryWalletException(
                                    errCode
                                )

                                NfcErrorCode.CHANGE_PASSWORD_AUTH_FAIL, NfcErrorCode.CHANGE_PASSWORD_MODIFIED_FAIL, NfcErrorCode.CHANGE_PASSWORD_STATE_ERROR -> throw ChangePasswordException(
                                    errCode
                                )

                                NfcErrorCode.TX_SIGN_AUTH_FAIL, NfcErrorCode.TX_SIGN_STATE_ERROR -> throw TxSignException(
                                    errCode
                                )

                                NfcErrorCode.RETRIEVE_PBK_AUTH_FAIL, NfcErrorCode.RETRIEVE_PBK_INDEX_FAIL, NfcErrorCode.RETRIEVE_PBK_STATE_ERROR, NfcErrorCode.RETRIEVE_PBK_WALLET_FAIL -> throw RetrievePbkException(
                                    errCode
                                )

                                else -> throw NfcException(errCode)
                            }
                        }
                        // A command with keyInfo attaches it to the result through setSessionState
                        // before the result is posted.
                        command.keyInfo?.apply { commandResult.setSessionState(this) }

                        // The card must match the one this session is bound to
                        if (command.type() === CommandType.CARD_CERT && bindingCardId.length > 0) {
                            val cert =
                                CardCertificate.FrameBuilder.FACTORY.build().withData(decoded).build()
                            // Both ids are uppercased, so the comparison ignores hex case.
                            val cardId = cert.uid.bytesToHex().uppercase(Locale.ROOT)
                            if (cardId != bindingCardId.uppercase(Locale.ROOT)) {
                                // The exception carries the first 9 bytes of the bound id read as
                                // UTF-8 text, so the id must hold at least 18 hex characters here.
                                val bindingSerialNo = kotlin.text.String(
                                    bindingCardId.hexToBytes().copyOfRange(0, 9), Charsets.UTF_8
                                )
                                throw CardMismatchException(bindingSerialNo)
                            }
                        }
                        handler.post {
                            listener?.onCommandResult(commandResult)
                        }
                    }
                } finally {
                    // Runs on success and failure alike; the handler runs posts in order, so the
                    // listener sees every result before onSendFinish.
                    handler.post( Runnable { listener?.onSendFinish() })
                    lock.unlock()
                }
            } catch (e: Exception) {
                // All other exceptions, including the typed ones above and CardMismatchException,
                // reach onError unchanged. onError is not posted, so it can run before queued
                // onCommandResult or onSendFinish calls.
                val isLost = e is TagLostException
                // Called on the worker thread, not through handler, so UI work here needs its own
                // thread switch. A lost tag is reported as a disconnect.
                listener?.onError(if (isLost) NfcException(NfcErrorCode.NFC_DISCONNECTED) else e)
            }
        }
    }
}
