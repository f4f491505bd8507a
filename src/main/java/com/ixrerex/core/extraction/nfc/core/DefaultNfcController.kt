package com.ixrerex.core.extraction.nfc.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import com.ixrerex.commons.log.Log
import com.ixrerex.core.model.SubscriberWithUpdate
import java.lang.ref.WeakReference
import ixrerex.nfc.CertificateModel
import ixrerex.nfc.MrzKey
import ixrerex.nfc.PassportAuthenticator
import ixrerex.nfc.PassportServiceFactory
import ixrerex.nfc.ReaderStatus
import kotlin.jvm.Transient

/**
 * Default [NfcControllerInterface] implementation.
 */
class DefaultNfcController : NfcControllerInterface, NfcAdapter.ReaderCallback, Handler.Callback {

    private var isActive: Boolean = false

    private var caller: WeakReference<Activity>? = null

    @Transient
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Bound to the main looper, so reader mode is toggled on the main thread through
     * handleMessage.
     */
    private var handler = Handler(Looper.getMainLooper(), this)

    private var certificateModel: CertificateModel? = null
    private var subscriber: SubscriberWithUpdate<ReaderStatus, ReaderStatus>? = null
    private var tagAccessSpec: MrzKey? = null

    private var passportAuthenticator: PassportAuthenticator? = null

    override fun getCertificateModel(): CertificateModel? {
        return certificateModel
    }

    override fun getSubscriber(): SubscriberWithUpdate<ReaderStatus, ReaderStatus>? {
        return subscriber
    }

    override fun getTagAccessSpec(): MrzKey? {
        return tagAccessSpec
    }

    @Synchronized
    private fun initNfcAdapter() {
        nfcAdapter = (caller?.get()?.getSystemService(Context.NFC_SERVICE) as NfcManager?)?.defaultAdapter
        nfcAdapter?.let {
            try {
                it.isEnabled
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
            try {
                it.isEnabled
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
        }
    }

    /**
     * Handle messages sent within this [Handler.Callback] to distinguish between
     * deferred calls to enable / disable the reader mode of the adapter.
     *
     * @param msg Message instance to handle (1 disables, 2 enables reader mode).
     *
     * @return `true` if message was handled, else false.
     */
    override fun handleMessage(msg: Message): Boolean {
        // With no live activity nothing is toggled and false is returned. Unknown codes are still
        // reported as handled.
        val activity = caller?.get() ?: return false

        return try {
            when (msg.what) {
                2 -> nfcAdapter?.enableReaderMode(activity, this,
                    NfcAdapter.FLAG_READER_NFC_A or
                            NfcAdapter.FLAG_READER_NFC_B or
                            NfcAdapter.FLAG_READER_NFC_F or
                            NfcAdapter.FLAG_READER_NFC_V, null)
                1 -> nfcAdapter?.disableReaderMode(activity)
            }

            true
        } catch (e: Exception) {
            Log.printStackTrace(e)
            false
        }
    }

    /** Check whether the devices context provides an NFC feature. */
    override fun hasNfcFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    /** Check whether NFC is enabled on the device. */
    @Synchronized
    override fun isNfcEnabled(context: Context): Boolean {
        // A device with no default adapter counts as disabled.
        return NfcAdapter.getDefaultAdapter(context)?.let {
            true == it.isEnabled
        } ?: false
    }

    /**
     * Callback from system: a Tag has been discovered.
     * Attempt to authenticate using our passport authenticator and report progress to UI.
     *
     * @param tag An android [Tag] instance.
     */
    @SuppressLint("MissingPermission")
    override fun onTagDiscovered(tag: Tag) {
        // Copied to locals because the fields can be replaced by other calls. The null checks then
        // hold for the rest of this method.
        val certificateModel = certificateModel
        val tagAccessSpec = tagAccessSpec
        if (!isActive || null == certificateModel || null == tagAccessSpec) {
            return
        }

        // vibrate for 100 ms
        try {
            (caller?.get()?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(
                VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {

        }

        // Only one authentication runs at a time. While one is running, further tags are ignored;
        // a finished one is replaced by a new one.
        if (null != passportAuthenticator) {
            if (passportAuthenticator!!.isRunning) {
                return
            }
        }

        val newPassportAuthenticator = PassportAuthenticator(certificateModel, PassportServiceFactory(tag),
                tagAccessSpec)

        // Subscribe before start so the subscriber sees the earliest status updates.
        subscriber?.let { newPassportAuthenticator.subscribe(it) }
        newPassportAuthenticator.start()

        passportAuthenticator = newPassportAuthenticator
    }

    override fun setCertificateModel(certificateModel: CertificateModel?) {
        this.certificateModel = certificateModel
    }

    /** Enable or disable the handling of discovered tags. */
    override fun setEnabled(isActive: Boolean) {
        this.isActive = isActive
    }

    override fun setSubscriber(subscriber: SubscriberWithUpdate<ReaderStatus, ReaderStatus>?) {
        this.subscriber = subscriber
    }

    override fun setTagAccessSpec(tagAccessSpec: MrzKey?) {
        this.tagAccessSpec = tagAccessSpec
    }

    /**
     * Initializes an [NfcAdapter] instance bound to the provided
     * [activity].
     *
     * @param activity The [Activity] of the current flow.
     *                 This will be used to reference the current context
     *                 and initialize the adapter.
     */
    override fun start(activity: Activity) {
        if (null != caller && null != caller?.get()) {
            // stop initialized adapter before re-initializing with a new context
            handleMessage(Message().apply {
                this.what = 1
            })
        }

        caller = WeakReference(activity)
        initNfcAdapter()

        // deferred disable, then enable of the reader mode
        handler.sendEmptyMessageDelayed(1, 250L)
        // Both messages share the same delay and are queued in order, so the disable runs before
        // the enable.
        handler.sendEmptyMessageDelayed(2, 250L)
    }

    /**
     * Stops the NFC adapter.
     * (This will not prevent the system to pick up another adapter,
     * but will cease reader mode operations of this controller instance.)
     */
    override fun stop() {
        // Refreshes the adapter from the current activity. With no activity it becomes null and
        // the disable below does nothing.
        initNfcAdapter()

        // stop adapter
        handleMessage(Message().apply {
            this.what = 1
        })

        // Detaches the current subscriber before cancelling the authenticator.
        passportAuthenticator?.let {
            subscriber?.let { subscriber ->
                it.unsubscribe(subscriber)
            }
            it.cancel()
        }

        // Cleared last because the disable above needs the activity. Deferred messages handled
        // after this find none and do nothing.
        caller = null
    }
}
