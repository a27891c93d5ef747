package com.github.alralin.redis.mutex.autoconfigure

import org.redisson.spring.starter.RedissonAutoConfiguration
import org.springframework.boot.autoconfigure.AutoConfigureAfter
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

/**
 * 模块的自动装配类
 *
 */
@Configuration
@ComponentScan(value = ["com.github.alralin.redis.mutex"])
@ConditionalOnProperty(value = ["redis.mutex.enabled"], havingValue = "true", matchIfMissing = true)
@AutoConfigureAfter(value = [RedissonAutoConfiguration::class])
class MutexAutoConfiguration
