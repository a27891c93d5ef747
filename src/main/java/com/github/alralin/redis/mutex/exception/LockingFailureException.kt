package com.github.alralin.redis.mutex.exception

import java.util.Arrays

/**
 * 获取分布式锁失败时抛出的异常
 *
 * @param keys     加锁使用的锁名
 * @param cause    原始异常
 */
class LockingFailureException(keys: Array<String>, cause: Throwable? = null): RuntimeException(Arrays.toString(keys), cause)
