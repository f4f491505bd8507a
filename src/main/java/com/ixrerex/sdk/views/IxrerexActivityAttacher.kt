package com.ixrerex.sdk.views

import android.app.Activity

/** What the host hands to a scan part that asks for an Activity (IxrerexScanStep.ATTACH_ACTIVITY). */
open class IxrerexActivityAttacher(open val activity: Activity?)
