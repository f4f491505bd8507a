/*
 * Compiles a vertex shader and a fragment shader from raw resource text and links them into one
 * GLES20 program, returning its handle. Calls need a current GL context on the calling thread.
 */
package com.jallelor.sdk.shader

import android.content.Context
import android.opengl.GLES20

/** Builds a GL program from a vertex and a fragment shader held as raw resources. */
internal object ShaderFactory {
    fun createProgram(context: Context, vertexRes: Int, fragmentRes: Int): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(context, GLES20.GL_VERTEX_SHADER, vertexRes))
        GLES20.glAttachShader(program, compile(context, GLES20.GL_FRAGMENT_SHADER, fragmentRes))
        GLES20.glLinkProgram(program)
        return program
    }

    private fun compile(context: Context, type: Int, res: Int): Int {
        // The whole resource is read as text, and use closes the stream before GL sees the source.
        val source = context.resources.openRawResource(res).bufferedReader().use { it.readText() }
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }
}
