/*
 * Carries the intercepted call as the root object for lock expressions, with equals and hashCode
 * overridden so the argument array counts by content.
 */
package com.github.alralin.redis.mutex.lock

import java.lang.reflect.Method

/**
 * 分布式锁解析传参类， 在 # 后如果遇到root， target这类条件来源于此处
 *
 * @property method        当前调用的方法
 * @property args          当前调用参数列表
 * @property target        当前调用迭起的实例
 * @property targetClass   当前调用的类
 */
data class LockRootObject(val method: Method, val args: Array<Any>, val target: Any?, val targetClass: Class<*>) {

    // 参数数组按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LockRootObject

        if (method != other.method) return false
        if (!args.contentEquals(other.args)) return false
        if (target != other.target) return false
        if (targetClass != other.targetClass) return false

        return true
    }

    override fun hashCode(): Int {
        var result = method.hashCode()
        // contentHashCode keeps the hash consistent with the element-wise equals, so two roots
        // holding equal argument arrays hash alike.
        result = 31 * result + args.contentHashCode()
        result = 31 * result + (target?.hashCode() ?: 0)
        result = 31 * result + targetClass.hashCode()
        return result
    }
}
