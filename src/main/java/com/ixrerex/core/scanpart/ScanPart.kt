package com.ixrerex.core.scanpart

import com.ixrerex.core.Controller
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexAnimationView

/**
 * One step of a credential's capture. It reports its steps and updates to the host, and, when it binds
 * backend calls, receives their results while it runs (from start or retry until cancel or finish).
 */
abstract class ScanPart<T : ScanPartModel>(
    protected val controller: Controller,
    protected val credential: IxrerexCredential,
    protected val scanPartModel: T,
    private val scanPartInterface: IxrerexScanPartInterface,
) {
    abstract val hasFallback: Boolean
    abstract val isCancelable: Boolean
    abstract val scanMode: IxrerexScanMode

    /** Set once the part has its result. */
    var complete = false

    open fun start() {
        complete = false
        bind()
    }

    open fun retry(reason: IxrerexRetryReason) {
        reset()
        bind()
    }

    open fun cancel() = unbind()

    open fun finish() = unbind()

    /** Back to the state before the first step. */
    open fun reset() {
        complete = false
        scanPartModel.scanStep = null
    }

    fun sendScanStep(step: IxrerexScanStep, data: Any? = null) {
        scanPartModel.scanStep = step
        scanPartInterface.onScanStep(step, data)
    }

    fun sendUpdate(update: IxrerexScanUpdate, data: Any? = null) = scanPartInterface.onUpdate(update, data)

    abstract fun getHelpAnimation(animationView: IxrerexAnimationView)

    private fun bind() {
        if (this is ApiBinding) controller.backendManager.addBinding(this)
    }

    private fun unbind() {
        if (this is ApiBinding) controller.backendManager.removeBinding(this)
    }
}
