package com.ixrerex.core.persistence

import java.util.concurrent.ConcurrentHashMap

/** The session's models, one per class; get creates a model with its no-argument constructor when absent. */
class DataManager {
    private val models = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> put(modelClass: Class<T>, model: T) {
        models[modelClass] = model
    }

    operator fun <T : Any> get(modelClass: Class<T>): T =
        modelClass.cast(models.getOrPut(modelClass) { modelClass.getDeclaredConstructor().newInstance() })

    fun has(modelClass: Class<*>) = models.containsKey(modelClass)

    fun clear() = models.clear()
}
