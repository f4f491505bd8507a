package com.ixrerex.core

/** Finds the implementation of a service interface. */
interface ServiceLocatorInterface {
    fun <T> getServiceImplementation(service: Class<T>): T
}
