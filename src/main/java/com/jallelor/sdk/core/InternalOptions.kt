package com.jallelor.sdk.core

/** Options the host SDK passes on; [headers] are added to the client-start headers. */
class InternalOptions(val headers: Map<String, String> = emptyMap())
