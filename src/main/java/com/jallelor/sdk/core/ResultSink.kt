package com.jallelor.sdk.core

import android.content.Context

/** Made on the main thread when a use case starts; it holds nothing yet. */
internal class ResultSink(context: Context)
