package com.github.alralin.redis.mutex.core

import java.util.concurrent.TimeUnit

/**
 * 分布式锁包装注解
 *
 * @property value       锁名表达式
 * @property leaseTime   过期时间，指定时候需要指定{@link #timeUnit}
 * @property timeUnit    过期时间的时间单位
 */
@MustBeDocumented
@Target(AnnotationTarget.FUNCTION)
annotation class Mutex(
    vararg val value: String,
    val leaseTime: Long = -1L,
    val timeUnit: TimeUnit = TimeUnit.SECONDS
)
