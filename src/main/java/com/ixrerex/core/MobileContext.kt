package com.ixrerex.core

import android.content.Context
import android.content.ContextWrapper

/** The context the SDK's views and extraction clients run in: the host's context. */
open class MobileContext(base: Context) : ContextWrapper(base)
