/*
 * Turns JSON-RPC calls from Flutter into NFC wallet card requests and answers them on the channel
 * Result. dispatchOnTag turns on reader mode. Each discovered tag goes through onTagDiscovered,
 * which stores the tag, wraps the Result so that answering also ends reader mode, and then calls
 * dispatch. dispatch checks the tag, builds a WalletRequest for the method name from its params,
 * runs it, and maps the outcome or any exception to result.success or result.error. One
 * NfcCardSession is shared by every request this handler builds.
 */
package app.wallet

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import app.nfc.CardConnectRequest
import app.nfc.CertificateTask
import app.nfc.CoinTypeTask
import app.nfc.EstimateFeeCommand
import app.nfc.MainNetAddressTask
import app.nfc.MultiAddressTask
import app.nfc.ResetTask
import app.nfc.SignTransactionCommand
import app.nfc.WalletRequest
import app.nfc.WalletRestoreCommand
import app.nfc.params.CreateWalletParams
import app.nfc.params.NewBlockchainParams
import app.nfc.params.ReadAccountPublicKeyParams
import app.nfc.params.ReadCardStatusParams
import app.nfc.params.ReadUtxoPublicKeyParams
import app.nfc.params.ResetWalletParams
import app.nfc.params.RestoreWalletParams
import app.nfc.params.SettleUtxoParams
import app.nfc.wallet.NfcCardSession
import app.wallet.RpcResponses.errorResponse
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException

/**
 * Holds the card session and the most recent tag. Both live as long as the handler, across all its
 * requests.
 */
class NfcRpcHandler() {
    /**
     * This same session object is passed to every request built in dispatch.
     */
    private val session = NfcCardSession()
    /**
     * Set only in onTagDiscovered. Until the first tap it is null, so dispatch rejects every
     * method except SettleUtxoTransaction.
     */
    private var tag: Tag? = null

    /**
     * Each early exit answers result with an error and then returns. adapter and activity are used
     * only to stop reader mode when answering from the completion callback throws. When they are
     * null, as in a direct call, that exception is simply swallowed.
     */
    fun dispatch(
        jsonRpc: JsonRpcRequest,
        result: MethodChannel.Result,
        eventSink: EventChannel.EventSink? = null,
        adapter: NfcAdapter? = null,
        activity: Activity? = null
    ) {
        // Every method except SettleUtxoTransaction needs an IsoDep tag
        if (tag?.techList?.contains(IsoDep::class.java.name) != true
            && jsonRpc.method != ChannelMethod.SettleUtxoTransaction.methodKey
        ) {
            // Sent when no tag has been stored or the stored tag does not list IsoDep. The details
            // hold the JSON reply, whose message is the InvalidParams text followed by " (Tag)".
            result.error(
                ErrorCode.InvalidParams.code.toString(),
                ErrorCode.InvalidParams.message,
                errorResponse(
                    jsonRpc.requestId,
                    ErrorCode.InvalidParams,
                    "Tag"
                )
            )
            return
        }
        // Each branch builds its params object from the raw params text, using empty text when
        // params are absent. It then passes the tag and the shared session along. Building the
        // request and running it are separate steps; running starts further down.
        val request: WalletRequest? =
                try {
                    when (jsonRpc.method) {
                        ChannelMethod.ReadCardStatus.methodKey -> {
                            val params = ReadCardStatusParams(jsonRpc.params ?: "")
                            CertificateTask(jsonRpc.requestId, tag, params.caPublicKey, session)
                        }
                        ChannelMethod.CreateWallet.methodKey -> {
                            val params = CreateWalletParams(jsonRpc.params ?: "")
                            CardConnectRequest(
                                jsonRpc.requestId,
                                tag,
                                params.cardId,
                                params.pinCode,
                                params.caPublicKey,
                                params.accountIndex,
                                params.reset,
                                session
                            )
                        }
                        ChannelMethod.RestoreWallet.methodKey -> {
                            val params = RestoreWalletParams(jsonRpc.params ?: "")
                            WalletRestoreCommand(
                                jsonRpc.requestId,
                                tag,
                                params.cardId,
                                params.pinCode,
                                params.caPublicKey,
                                params.words,
                                params.shortForm,
                                session
                            )
                        }

                        ChannelMethod.ReadAccountPublicKey.methodKey -> {
                            val params = ReadAccountPublicKeyParams(jsonRpc.params ?: "")
                            MainNetAddressTask(
                                jsonRpc.requestId,
                                tag,
                                params.cardId,
                                params.caPublicKey,
                                params.pinCode,
                                params.supportMainNet,
                                session
                            )
                        }
                        ChannelMethod.ReadUtxoPublicKey.methodKey -> {
                            val params = ReadUtxoPublicKeyParams(jsonRpc.params ?: "")
                            CoinTypeTask(
                                jsonRpc.requestId,
                                tag,
                                params.cardId,
                                params.caPublicKey,
                                params.pinCode,
                                params.coinType,
                                session
                            )
                        }
                        ChannelMethod.ResetWallet.methodKey -> {
                            val params = ResetWalletParams(jsonRpc.params ?: "")
                            ResetTask(
                                jsonRpc.requestId,
                                tag,
                                params.caPublicKey,
                                session
                            )
                        }
                        ChannelMethod.NewBlockchain.methodKey -> {
                            val params = NewBlockchainParams(jsonRpc.params ?: "")
                            MultiAddressTask(
                                jsonRpc.requestId,
                                tag,
                                params.cardId,
                                params.pinCode,
                                params.caPublicKey,
                                params.types,
                                session
                            )
                        }
                        // Sign hands the raw params text to the command unparsed.
                        ChannelMethod.Sign.methodKey -> {
                            SignTransactionCommand(
                                jsonRpc.requestId,
                                tag,
                                jsonRpc.params ?: "",
                                session
                            )
                        }
                        // This is the only command built without the tag. That is why the IsoDep
                        // check at the top lets this method through.
                        ChannelMethod.SettleUtxoTransaction.methodKey -> {
                            EstimateFeeCommand(
                                jsonRpc.requestId,
                                SettleUtxoParams(jsonRpc.params ?: ""),
                                session
                            )
                        }
                        else -> null

                    }
                } catch (e: JSONException) {
                    // A JSONException thrown while building params or the request is reported as
                    // InvalidParams, with "Parser error" as the detail.
                    result.error(
                        ErrorCode.InvalidParams.code.toString(), ErrorCode.InvalidParams.message, errorResponse(
                            jsonRpc.requestId,
                            ErrorCode.InvalidParams, "Parser error"
                        )
                    )
                    return
                } catch (e: Exception) {
                    // Any other construction failure is reported as InternalError. The detail is
                    // the exception's class name, not its message.
                    result.error(
                        ErrorCode.InternalError.code.toString(), ErrorCode.InternalError.message, errorResponse(
                            jsonRpc.requestId,
                            ErrorCode.InternalError, e.javaClass.name
                        )
                    )
                    return
                }

        // Null means the method name matched no branch. The reply is InternalError with an empty
        // detail, so its message ends in "()".
        if (request == null) {
            result.error(
                ErrorCode.InternalError.code.toString(),
                ErrorCode.InternalError.message,
                errorResponse(jsonRpc.requestId, ErrorCode.InternalError)
            )
            return
        }
        // Attached before execute, so the request has it for the whole run. A null sink is passed
        // through unchanged.
        request.eventSink = eventSink
        // A request that fails while it starts (a bad parameter read late, or a builder error) is
        // answered here, as the construction errors above are.
        try {
        // The callback receives a Kotlin Result. A failure is mapped to an error reply, and a
        // success is mapped to its unwrapped value.
        request.execute {
            try {
                if (it.isFailure) {
                    // A WalletException carries its own ErrorCode and an optional detail; a null
                    // detail becomes empty text, giving "()" in the message. Any other failure is
                    // sent as InternalError with no detail.
                    when (val e = it.exceptionOrNull()) {
                        is WalletRequest.WalletException -> {
                            result.error(
                                e.error.code.toString(), e.error.message, errorResponse(
                                    jsonRpc.requestId, e.error, e.detail ?: ""
                                )
                            )
                        }
                        else -> {
                            result.error(
                                ErrorCode.InternalError.code.toString(),
                                ErrorCode.InternalError.message,
                                errorResponse(
                                    jsonRpc.requestId,
                                    ErrorCode.InternalError
                                )
                            )
                        }
                    }
                } else {
                    // The !! throws when the success value is null. Like any exception raised
                    // while answering, it is caught just below.
                    result.success(it.getOrNull()!!)
                }
            } catch (e: Exception) {
                // Stop reader mode when the result could not be delivered
                if (activity != null) adapter?.disableReader(activity)
            }
        }
        } catch (e: Exception) {
            // Exceptions thrown by execute itself, outside its callback, are mapped as
            // construction errors are. A JSONException becomes InvalidParams with "Parser error",
            // and anything else becomes InternalError with the class name.
            val error = if (e is JSONException) ErrorCode.InvalidParams else ErrorCode.InternalError
            result.error(
                error.code.toString(), error.message,
                errorResponse(jsonRpc.requestId, error, if (e is JSONException) "Parser error" else e.javaClass.name)
            )
        }
    }


    /**
     * Runs for each tag that reader mode finds. It replaces the stored tag, so the latest tap is
     * the one dispatch checks and the requests receive.
     */
    private fun onTagDiscovered(
        jsonRpc: JsonRpcRequest, result: MethodChannel.Result,
        eventSink: EventChannel.EventSink?, adapter: NfcAdapter,
        activity: Activity, tag: Tag
    ) {
        this.tag = tag
        // The request is answered once: reader mode ends with its answer, so a later tap does not
        // dispatch the answered request again.
        val answer = object : MethodChannel.Result by result {
            // Reader mode is turned off before the reply is forwarded. notImplemented and the
            // other members go straight to the wrapped result and leave reader mode on.
            override fun success(value: Any?) = adapter.disableReader(activity).also { result.success(value) }
            override fun error(code: String, message: String?, details: Any?) = adapter.disableReader(activity).also { result.error(code, message, details) }
        }
        // dispatch answers through the wrapper, so each of its success and error replies ends
        // reader mode.
        dispatch(jsonRpc, answer, eventSink, adapter, activity)
    }


    /**
     * Reader mode stays on until the request is answered. Every tag discovered before then
     * dispatches this same request against the same result.
     */
    fun dispatchOnTag(
        jsonRpc: JsonRpcRequest,
        nfcAdapter: NfcAdapter,
        activity: Activity,
        result: MethodChannel.Result,
        eventSink: EventChannel.EventSink?
    ) {
        // The lambda becomes the ReaderCallback. This call returns at once, and the request is
        // answered later, when a tag is handled.
        nfcAdapter.enableReader(activity) {
            onTagDiscovered(jsonRpc, result, eventSink, nfcAdapter, activity, it)
        }
    }
}
