package com.ixrerex.core.environment

import android.content.Context
import java.io.File

/** Where the SDK keeps its files. */
object Environment {
    /** The SDK's folder in the app's private files, created when missing. */
    @JvmStatic
    fun getDataDirectory(context: Context): File = File(context.filesDir, "ixrerex").apply { mkdirs() }
}
