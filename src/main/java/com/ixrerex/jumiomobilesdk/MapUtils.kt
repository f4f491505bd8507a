/*
 * Map helpers that drop null values or lowercase keys.
 */
package com.ixrerex.jumiomobilesdk

import java.util.Locale

/**
 * The !! cannot fail, since null values were filtered out first.
 */
fun <K, V> Map<K, V?>.compact(): Map<K, V> = filter {
    it.value != null
}.mapValues { it.value!! }

/**
 * If two keys lowercase to the same key, the later entry's value wins.
 */
fun <V> Map<String, V>.withLowercaseKeys() = mapKeys { it.key.lowercase(Locale.ROOT) }
