package com.jallelor.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The layer the liveness debug drawing goes on; hidden unless debugging. */
internal class LivenessDebugOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs)
