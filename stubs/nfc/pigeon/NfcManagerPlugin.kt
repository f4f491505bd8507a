// Stand-in for the nfc_manager Flutter plugin's plugin class (not in the tree): it reports the NFC
// adapter's state changes and, while an activity is attached, the tags found in reader mode to Dart
// through the app's NfcFlutterApi, and logs how Dart answered. No host API (sessions, tag I/O).
package nfc.pigeon

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.util.UUID

class NfcManagerPlugin : FlutterPlugin, ActivityAware {
    private lateinit var context: Context
    private lateinit var flutterApi: NfcFlutterApi
    private var activity: Activity? = null

    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
            flutterApi.onAdapterStateChanged(state.toLong()) { log("onAdapterStateChanged", it) }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        flutterApi = NfcFlutterApi(binding.binaryMessenger)
        context.registerReceiver(adapterStateReceiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
            Context.RECEIVER_EXPORTED)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context.unregisterReceiver(adapterStateReceiver)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val activity = binding.activity
        this.activity = activity
        // Reader mode starts as soon as an activity attaches, whereas nfc_manager starts it only
        // when Dart opens a session.
        NfcAdapter.getDefaultAdapter(activity)?.enableReaderMode(activity, { tag ->
            flutterApi.onTagDiscovered(tag.toNfcTag()) { log("onTagDiscovered", it) }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V, null)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity?.let { NfcAdapter.getDefaultAdapter(it)?.disableReaderMode(it) }
        activity = null
    }

    private fun Tag.toNfcTag(): NfcTag {
        val payloads = mutableListOf<Any?>()
        IsoDep.get(this)?.let { payloads.add(PigeonIsoDep(it.hiLayerResponse, it.historicalBytes, it.isExtendedLengthApduSupported)) }
        // The UUID handle is not stored, whereas nfc_manager keeps each discovered tag under its
        // handle for later calls.
        return NfcTag(UUID.randomUUID().toString(), id, techList.toList(), payloads)
    }

    private fun log(call: String, result: Result<Unit>) {
        Log.i("NfcManagerPlugin", "$call: " + result.fold({ "success" }, { it.javaClass.simpleName + " " + it.message }))
    }
}
