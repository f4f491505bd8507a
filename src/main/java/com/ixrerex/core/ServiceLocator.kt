package com.ixrerex.core

import com.ixrerex.core.extraction.nfc.core.DefaultNfcController
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface

/** The SDK's service implementations: a new instance of the implementation for each request. */
object ServiceLocator : ServiceLocatorInterface {
    private val implementations = mapOf<Class<*>, () -> Any>(
        NfcControllerInterface::class.java to { DefaultNfcController() }
    )

    override fun <T> getServiceImplementation(service: Class<T>): T {
        val create = implementations[service] ?: throw IllegalArgumentException("No implementation of ${service.name}")
        return service.cast(create())
    }
}
