/*
 * Keeps, per key, an attempt count with the time of its last increment; increments and removals
 * both lock this instance, which callers may also lock while reading.
 */
package com.unity3d.mediation

import java.util.concurrent.ConcurrentHashMap

class RetryCounter {
    val attempts = ConcurrentHashMap<String, Pair<Int, Long>>()

    fun incrementAttempts(key: String) {
        synchronized(this) {
            val counts = attempts[key] ?: 0 to 0L
            attempts[key] = counts.first + 1 to System.currentTimeMillis()
        }
    }

    @Synchronized
    fun removeEntry(key: String) {
        attempts.remove(key)
    }
}
