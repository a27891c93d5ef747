/*
 * Declares two ways to run code while holding a lease-limited lock on a set of keys; tryLock's
 * failure callback returns null by default.
 */
package com.github.alralin.redis.mutex.service

import java.util.concurrent.TimeUnit

interface LockService {

    fun <T> lock(leaseTime: Long, timeUnit: TimeUnit, keys: Array<String>, f: () -> T): T

    fun <T> tryLock(leaseTime: Long, timeUnit: TimeUnit,
                    keys: Array<String>,
                    ifFailure: () -> T? = { null },
                    ifSuccess: () -> T): T?
}
