/*
 * Bridges Flutter to the wallet code: onMethodCall parses each argument as JSON-RPC, maps its
 * method to a ChannelMethod and passes it to NfcRpcHandler, in most cases only after finding an
 * enabled NFC adapter. Failures go back through result.error with a JSON-RPC error body. The
 * eventSink set by onListen is shared with the handler and the PIN-limit listener, so events are
 * lost while nothing listens.
 */
package app.wallet

import android.app.Activity
import android.nfc.NfcAdapter
import app.wallet.RpcResponses.errorResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import pin.NfcPinLimited

/**
 * The hardware wallet plugin: each call on METHOD_CHANNEL carries one JSON-RPC request string.
 * Card requests wait in NFC reader mode for the card; the fee estimate needs none. Wallet events go
 * out on EVENT_CHANNEL.
 */
class NfcWalletPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private val handler = NfcRpcHandler()
    private var channel: MethodChannel? = null
    private var events: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }
        events = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).also { it.setStreamHandler(this) }
        // The listener is global, so detaching clears it; it sends through whatever sink is
        // current when it fires, and nothing when eventSink is null.
        NfcPinLimited.listener = { eventSink?.success(PIN_LIMITED_EVENT) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        NfcPinLimited.listener = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A request that fails before parsing has no id, so its error body carries an empty id.
        val text = call.arguments as? String ?: return fail(result, "", ErrorCode.InvalidRequest)
        val jsonRpc = JsonRpcRequest.parse(text) ?: return fail(result, "", ErrorCode.ParserError)
        val method = ChannelMethod.values().firstOrNull { it.methodKey == jsonRpc.method }
            ?: return fail(result, jsonRpc.requestId, ErrorCode.MethodNotFound, jsonRpc.method)
        // Returns before the NFC checks below, so this method is handled even without an activity
        // or adapter.
        if (method == ChannelMethod.SettleUtxoTransaction) return handler.dispatch(jsonRpc, result, eventSink)
        val activity = activity
        val adapter = activity?.let { NfcAdapter.getDefaultAdapter(it) }
        when {
            // Checks run in order: missing activity or adapter, then a disabled adapter, and only
            // then StopScan or a card request.
            activity == null || adapter == null -> fail(result, jsonRpc.requestId, ErrorCode.TagNotSupported)
            !adapter.isEnabled -> fail(result, jsonRpc.requestId, ErrorCode.NfcNeedsEnable)
            method == ChannelMethod.StopScan -> {
                adapter.disableReader(activity)
                result.success(RpcResponses.messageResponse(jsonRpc.requestId, "success"))
            }
            else -> handler.dispatchOnTag(jsonRpc, adapter, activity, result, eventSink)
        }
    }

    /**
     * The error code as a string becomes the Flutter error code; the JSON-RPC error body goes in
     * the details.
     */
    private fun fail(result: MethodChannel.Result, id: String, error: ErrorCode, detail: String = "") =
        result.error(error.code.toString(), error.message, errorResponse(id, error, detail))

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * A configuration change also turns reader mode off; reattaching only stores the new activity
     * and does not turn reader mode back on.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity?.let { NfcAdapter.getDefaultAdapter(it)?.disableReader(it) }
        activity = null
    }

    companion object {
        const val METHOD_CHANNEL = "app.wallet/nfc"
        const val EVENT_CHANNEL = "app.wallet/nfc_events"
        const val PIN_LIMITED_EVENT = "walletPinLimitedEvent"
    }
}
