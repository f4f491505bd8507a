package com.jallelor.sdk.crypto

/** How well the device protects its signing key; [value] goes to the server. */
enum class SecurityLevel(val value: Int) { UNSUPPORTED(0), SOFTWARE(1), TRUSTED_ENVIRONMENT(2), STRONGBOX(3) }
