/*
 * Runs each method annotated with Mutex inside LockService.lock, under lock names evaluated from
 * the annotation's expressions. For each call it builds an evaluation context, puts a per-class
 * logger into ContextHolder for the current thread, resolves the names and passes proceed() as the
 * locked block. The logger is cleared whether the call returns or throws.
 */
package com.github.alralin.redis.mutex.core

import com.github.alralin.redis.mutex.context.ContextHolder
import com.github.alralin.redis.mutex.lock.LockExpressionEvaluator
import com.github.alralin.redis.mutex.service.LockService
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.reflect.MethodSignature
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.expression.AnnotatedElementKey
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
 * 分布式锁切面
 *
 */
@Aspect
@Component
@Order(-5)
class MutexAspect(private val applicationContext: ApplicationContext, private val lockService: LockService) {

    private val evaluator: LockExpressionEvaluator = LockExpressionEvaluator()

    /**
     * Keyed by class name, so each target class gets its logger created only once.
     */
    private val loggers = ConcurrentHashMap<String, Logger>()

    /**
     * The mutex parameter is bound from the annotation on the intercepted method, and Order(-5)
     * ranks this advice ahead of advice with larger order values.
     */
    @Around("execution(* *(..)) && @annotation(mutex)")
    fun validate(proceedingJoinPoint: ProceedingJoinPoint, mutex: Mutex): Any? {
        val method: Method = (proceedingJoinPoint.signature as MethodSignature).method
        val targetClass = proceedingJoinPoint.target.javaClass
        val args = proceedingJoinPoint.args
        val context = evaluator.createEvaluationContext(method, args, proceedingJoinPoint.target, targetClass, applicationContext)

        val logger = loggers.computeIfAbsent(targetClass.name) {
            LoggerFactory.getLogger(targetClass)
        }

        // 放入threadLocal中， 以备其他地方使用  先简单放了个logger
        ContextHolder.set(logger)

        try {
            val elementKey = AnnotatedElementKey(method, targetClass)
            val keys: List<String> = evaluator.keys(elementKey, context, *mutex.value)
            // The value returned by lock becomes the intercepted method's return value.
            return lockService.lock(mutex.leaseTime, mutex.timeUnit, keys.toTypedArray()) {
                proceedingJoinPoint.proceed()
            }
        } finally {
            // 清除logger
            ContextHolder.clearLogger()
        }
    }

}
