package com.ixrerex.core.interfaces

import com.ixrerex.sdk.views.IxrerexActivityAttacher

/** A scan part that needs an Activity (e.g. for NFC reader mode) gets it from the host here. */
interface ActivityAttacherInterface {
    fun setActivityAttacher(activityAttacher: IxrerexActivityAttacher?)
}
