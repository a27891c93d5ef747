/*
 * Implements LockService with Redisson: the keys become one RLock, which is held only while the
 * caller's function runs and is released in a finally block. lock blocks until the lock is
 * acquired. tryLock makes one attempt with zero wait time and, if it fails, returns the ifFailure
 * result without holding the lock. Log lines go to the logger that ContextHolder supplies for the
 * current context, or to the class logger if it supplies none.
 */
package com.github.alralin.redis.mutex.service.impl

import com.github.alralin.redis.mutex.context.ContextHolder
import com.github.alralin.redis.mutex.service.LockService
import java.util.concurrent.TimeUnit
import org.redisson.api.RLock
import org.redisson.api.RedissonClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class LockServiceImpl(
    private val redisson: RedissonClient
) : LockService{

    private val log = LoggerFactory.getLogger(this::class.java)

    /**
     * Read again on every access, so each log call uses whatever logger the current context holds
     * at that moment.
     */
    private val logger: Logger
        get() = ContextHolder.getCurrentLogger() ?: log

    override fun <T> lock(leaseTime: Long, timeUnit: TimeUnit, keys: Array<String>, f: () -> T): T {
        val lock = getLock(*keys)
        val lockedKey = lockedKey(keys)
        logger.info("lock {}, leaseTime:{}, timeUnit:{}", lockedKey, leaseTime, timeUnit)
        lock.lock(leaseTime, timeUnit)
        logger.info("successfully lock {}, leaseTime:{}, timeUnit:{}", lockedKey, leaseTime, timeUnit)
        return try {
            f()
        } finally {
            lock.unlock().apply {
                logger.info("unlock {}", lockedKey)
            }
        }
    }

    /**
     * For example, keys a and b give "[a, b]", which is used only in log messages.
     */
    private fun lockedKey(keys: Array<String>) = keys.joinToString(prefix = "[", postfix = "]")

    // A single key uses its own lock; several keys are combined into one multi-lock
    private fun getLock(vararg keys: String): RLock {
        val locks = keys.map { redisson.getLock(it) }
        // With zero keys, the size is 0 and falls to else, which builds a multi-lock from an empty
        // array.
        return when (locks.size) {
            1 -> locks[0]
            else -> redisson.getMultiLock(*locks.toTypedArray())
        }
    }

    override fun <T> tryLock(
        leaseTime: Long, timeUnit: TimeUnit, keys: Array<String>,
        ifFailure: () -> T?,
        ifSuccess: () -> T
    ): T? {
        val lock = getLock(*keys)
        val lockedKey = lockedKey(keys)
        // A wait time of 0 means the call does not block when the lock is held elsewhere, and
        // leaseTime limits how long a granted lock lasts.
        return if (lock.tryLock(0, leaseTime, timeUnit)) {
            logger.info("successfully tryLock {}, leaseTime:{}, timeUnit:{}", lockedKey, leaseTime, timeUnit)
            try {
                ifSuccess()
            } finally {
                lock.unlock().apply {
                    logger.info("unlock {}", lockedKey)
                }
            }
        } else {
            ifFailure().apply {
                logger.info("unsuccessfully tryLock {}", lockedKey)
            }
        }
    }
}
