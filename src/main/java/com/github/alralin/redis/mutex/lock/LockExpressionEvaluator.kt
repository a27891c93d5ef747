/*
 * Turns the expression strings of a Mutex annotation into lock names using Spring's cached SpEL
 * support. createEvaluationContext exposes the call as a LockRootObject root with named parameters
 * and resolves bean references against the given factory. keys parses each expression once per
 * annotated element and evaluates it in that context.
 */
package com.github.alralin.redis.mutex.lock

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import org.springframework.beans.factory.BeanFactory
import org.springframework.context.expression.AnnotatedElementKey
import org.springframework.context.expression.BeanFactoryResolver
import org.springframework.context.expression.CachedExpressionEvaluator
import org.springframework.context.expression.MethodBasedEvaluationContext
import org.springframework.expression.EvaluationContext
import org.springframework.expression.Expression

/**
 * 分布式锁解析类，可以解析类似{@code #param#}和{@code #root.target.xxx}之类的格式
 * <p>
 *     有关cachedExpressionEvaluator的用途和使用方法，参考spring cache模块，或在{@link Cache}和{@link CacheEvict}等注解上使用,
 *     参数和用法基本一致，可以相互替换英文查阅
 *
 */
class LockExpressionEvaluator: CachedExpressionEvaluator() {

    /**
     * Parsed expressions keyed by annotated element and expression text, shared by all calls.
     */
    private val cache: ConcurrentHashMap<ExpressionKey, Expression> = ConcurrentHashMap(64)

    fun createEvaluationContext(
        method: Method, args: Array<Any>, target: Any?,
        targetClass: Class<Any>, beanFactory: BeanFactory
    ): EvaluationContext {
        val rootObject = LockRootObject(method, args, target, targetClass)
        val evaluationContext = MethodBasedEvaluationContext(
            rootObject, method, args,
            parameterNameDiscoverer
        )
        evaluationContext.beanResolver = BeanFactoryResolver(beanFactory)
        return evaluationContext
    }

    fun keys(elementKey: AnnotatedElementKey, context: EvaluationContext, vararg values: String): List<String> {
        // Each result is cast to String, and names keep the order of the expressions; for example,
        // two expressions yield a list of two names.
        return values.map { getExpression(cache, elementKey, it).getValue(context) as String }
    }
}
