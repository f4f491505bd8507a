package com.jallelor.sdk.crypto

/** A public key in X.509 DER form. */
class PublicKey(val der: ByteArray?)
