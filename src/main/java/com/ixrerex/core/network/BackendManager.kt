/*
 * Every public call builds an ApiCallDataModel and passes it to run, which executes the call on a
 * single worker thread and posts its outcome to the main thread. There each binding whose
 * getBindingClasses holds the call's class gets onResult or onError. cancelCall raises a
 * generation counter that each call captured when it was submitted, so outcomes of older calls are
 * dropped. release cancels, forgets the bindings and shuts the executor down.
 */
package com.ixrerex.core.network

import android.os.Handler
import android.os.Looper
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.api.calls.DigitalIdentityWebViewCall
import com.ixrerex.core.api.calls.JallelorTokenCall
import com.ixrerex.core.api.calls.UploadCall
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.sdk.credentials.IxrerexCredential
import ixrerex.core.ApiCallSettings
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs the session's backend calls one after another off the main thread and hands each result or error,
 * on the main thread, to the bindings that name the call's class.
 */
class BackendManager(private val settings: ApiCallSettings) {
    /**
     * One thread runs the calls one at a time, in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The main thread iterates the set while bindings may be added or removed; adding one twice
     * keeps a single entry.
     */
    private val bindings = CopyOnWriteArraySet<ApiBinding>()
    /**
     * Only the most recently submitted call, which cancelCall can stop; older queued calls still
     * run, but their outcomes are dropped by the generation check.
     */
    private var running: Future<*>? = null

    /** Raised by cancelCall: results of calls started before it are dropped. */
    @Volatile
    private var generation = 0

    fun addBinding(binding: ApiBinding) = bindings.add(binding)

    fun removeBinding(binding: ApiBinding) = bindings.remove(binding)

    fun digitalIdentityWebView(token: String, subType: String, language: String, darkMode: Boolean) =
        run(ApiCallDataModel(DigitalIdentityWebViewCall::class.java, mapOf(
            "DATA_JWT" to token, "DATA_DI_SUBTYPE" to subType, "DATA_LOCALE" to language, "DATA_DARK_MODE" to darkMode
        ))) { DigitalIdentityWebViewCall(settings, it) }

    fun digitalIdentityOutcome(token: String) =
        run(ApiCallDataModel(DigitalIdentityOutcomeCall::class.java, mapOf("DATA_JWT" to token))) {
            DigitalIdentityOutcomeCall(settings, it)
        }

    fun uploadPart(credential: IxrerexCredential, scanPartModel: ScanPartModel) =
        run(ApiCallDataModel(UploadCall::class.java, mapOf(
            "DATA_CREDENTIAL" to credential, "DATA_PART" to scanPartModel.credentialPart, "DATA_FILE" to scanPartModel.fileData
        ))) { UploadCall(settings, it) }

    fun jallelorToken() = run(ApiCallDataModel(JallelorTokenCall::class.java)) { JallelorTokenCall(settings, it) }

    /** Stops the running call; no result of a call started before reaches a binding. */
    fun cancelCall(mayInterrupt: Boolean) {
        // Raised before the cancel, so an outcome already posted is dropped too. For example, a
        // call submitted at generation 0 posts after cancelCall raised it to 1, and 0 != 1 drops
        // it.
        generation++
        running?.cancel(mayInterrupt)
    }

    fun release() {
        cancelCall(true)
        bindings.clear()
        // Tasks already queued may still run, but their outcomes are dropped, since the generation
        // was raised and no binding is left.
        executor.shutdown()
    }

    private fun <T> run(dataModel: ApiCallDataModel<T>, create: (ApiCallDataModel<T>) -> ApiCall<T>) {
        // Read when the call is submitted, on the caller's thread.
        val startedIn = generation
        running = executor.submit {
            val outcome = try {
                // Any throw, such as ErrorCodeException for a non-2xx answer or a parser's
                // exception, becomes a failure outcome.
                Result.success(create(dataModel).execute())
            } catch (t: Throwable) {
                Result.failure(t)
            }
            mainHandler.post {
                // Checked on the main thread when the outcome arrives, after any cancelCall made
                // in the meantime.
                if (startedIn != generation) return@post
                for (binding in bindings) {
                    // Every binding naming the call's class gets the outcome; if none does, it is
                    // discarded.
                    if (dataModel.call in binding.bindingClasses) {
                        outcome.fold({ binding.onResult(dataModel, it) }, { binding.onError(dataModel, it) })
                    }
                }
            }
        }
    }
}
