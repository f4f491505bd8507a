/*
 * Pairs optional visual and audible prompt texts, either of which may be null.
 */
package com.jallelor.sdk.ui

internal data class PromptMessage internal constructor(val visual: String?, val audible: String?)
