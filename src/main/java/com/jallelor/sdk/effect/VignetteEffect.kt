/*
 * A GlEffect whose shader program, built once at construction, pairs the default vertex shader
 * with the vignette fragment shader; onPrepare does nothing.
 */
package com.jallelor.sdk.effect

import android.content.Context
import com.jallelor.sdk.R
import com.jallelor.sdk.shader.ShaderFactory

internal class VignetteEffect(context: Context) : GlEffect() {

    init {
        program = ShaderFactory.createProgram(context, R.raw.vertex_default, R.raw.fragment_vignette)
    }

    override fun onPrepare() {
    }
}
