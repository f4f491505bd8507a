package com.ixrerex.sdk.views

import android.content.Context
import android.widget.FrameLayout

/** The view a scan part draws its help animation into. */
open class IxrerexAnimationView(context: Context) : FrameLayout(context)
