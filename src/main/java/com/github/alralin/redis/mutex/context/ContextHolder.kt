package com.github.alralin.redis.mutex.context

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.Logger

/**
 * 上下文工具类， 内部管理一个ThreadLocal<ConcurrentHashMap    对日志的访问比较频繁，先放在这里
 *
 */
object ContextHolder {

    /**
     * 本地线程变量
     */
    private val context: ThreadLocal<ConcurrentHashMap<String, Any>> = ThreadLocal.withInitial { ConcurrentHashMap() }

    /**
     * 取logger变量的key
     */
    private const val  KEY_LOGGER = "#logger#"

    /**
     * 取得本次加锁的log
     */
    fun getCurrentLogger(): Logger? = get()[KEY_LOGGER] as? Logger

    /**
     * 将对象根据key绑定
     *
     * @param key 绑定的key
     * @param any 绑定的对象
     */
    operator fun set(key: String, any: Any?) {
        // ConcurrentHashMap rejects null values, so a null value is skipped. This also means
        // passing null never removes a value already bound to the key; use clear for that.
        if (any != null) {
            get()[key] = any
        }
    }

    /**
     * 获取本地线程map
     *
     * @return 本地线程map
     */
    fun get(): ConcurrentHashMap<String, Any> = context.get()

    /**
     * 清除(取出)ThreadLocal中key对应的值
     *
     * @param key key
     * @return key对应的值
     */
    fun clear(key: String): Any? = get().remove(key)

    /**
     * 设置ThreadLocal中logger
     *
     * @param logger @see [Logger]
     */
    fun set(logger: Logger) = set(KEY_LOGGER, logger)

    /**
     * 清除ThreadLocal中的log
     *
     * @return 被清除的logger
     */
    fun clearLogger(): Any? = clear(KEY_LOGGER)
}
