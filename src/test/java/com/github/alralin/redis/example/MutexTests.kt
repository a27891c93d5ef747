/*
 * Integration tests that drive the Redis mutex library through a full Spring Boot context and
 * check both the annotation path and direct LockService calls. Recorder's annotated methods go
 * through the mutex aspect because Recorder is an imported bean. A two-thread pool supplies other
 * threads, so a lock held by one thread can be probed from another. The tests check serialization,
 * release after exceptions, lease time, key expression evaluation, the logger context and
 * disabling by property.
 */
package com.github.alralin.redis.example

import com.github.alralin.redis.mutex.autoconfigure.MutexAutoConfiguration
import com.github.alralin.redis.mutex.context.ContextHolder
import com.github.alralin.redis.mutex.core.Mutex
import com.github.alralin.redis.mutex.core.MutexAspect
import com.github.alralin.redis.mutex.lock.LockExpressionEvaluator
import com.github.alralin.redis.mutex.service.LockService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import org.redisson.api.RedissonClient
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.AutoConfigurations
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.runner.ApplicationContextRunner
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.context.annotation.Import
import org.springframework.context.expression.AnnotatedElementKey
import org.springframework.context.support.StaticApplicationContext
import org.springframework.stereotype.Component

@SpringBootTest
@Import(MutexTests.Recorder::class)
@ExtendWith(OutputCaptureExtension::class)
class MutexTests(@Autowired val recorder: Recorder, @Autowired val lockService: LockService) {

    @Component
    class Recorder(private val redisson: RedissonClient) {

        @Mutex("#key")
        fun record(key: String, events: MutableList<String>): String {
            events += "start"
            Thread.sleep(200)
            events += "end"
            return key
        }

        @Mutex("#key")
        fun fail(key: String): String = throw IllegalStateException(key)

        @Mutex("#key", leaseTime = 5, timeUnit = TimeUnit.MINUTES)
        fun leased(key: String): Long = redisson.getLock(key).remainTimeToLive()

        @Mutex("'ctx:' + #root.args[0]")
        fun logger(id: String): String? = ContextHolder.getCurrentLogger()?.name
    }

    /**
     * Two threads let both record calls run at the same time, and still leave elsewhere a thread
     * to use.
     */
    private val pool = Executors.newFixedThreadPool(2)

    /**
     * Runs the block on a pool thread and waits for it; a Redisson lock is reentrant for its
     * owning thread, so probing from the test thread would not show contention.
     */
    private fun <T> elsewhere(block: () -> T): T = pool.submit(block).get()

    @Test
    fun `mutex calls on one key do not overlap and pass back results, exceptions and lease time`() {
        val events = CopyOnWriteArrayList<String>()
        val calls = List(2) { pool.submit<String> { recorder.record("mutex:same", events) } }
        assertEquals(listOf("mutex:same", "mutex:same"), calls.map { it.get() })
        // Without the lock the two sleeps would overlap, giving start, start, end, end.
        assertEquals(listOf("start", "end", "start", "end"), events)

        assertThrows<IllegalStateException> { recorder.fail("mutex:failed") }
        // Acquiring the key from another thread after the exception shows the aspect released the
        // lock on failure.
        assertEquals("free", elsewhere { lockService.tryLock(-1, TimeUnit.SECONDS, arrayOf("mutex:failed")) { "free" } })

        // The remaining lifetime is in milliseconds: five minutes is 300000, and the lower bound
        // rules out any lease of one minute or less.
        assertTrue(recorder.leased("mutex:leased") in 60_001..300_000)
    }

    @Test
    fun `key expressions read parameters, the root object and beans, in order, and must give strings`() {
        class Target { fun handle(id: Int) = id }
        val method = Target::class.java.getMethod("handle", Int::class.java)
        val beans = StaticApplicationContext().apply { beanFactory.registerSingleton("tenant", "acme") }
        val evaluator = LockExpressionEvaluator()
        // The evaluator takes the target class as Class<Any>, hence the unchecked cast.
        val context = evaluator.createEvaluationContext(method, arrayOf(42), Target(), Target::class.java as Class<Any>, beans)
        val element = AnnotatedElementKey(method, Target::class.java)

        // Results follow expression order: a bean reference, a root-object property, then a
        // parameter looked up by name.
        assertEquals(listOf("acme", "handle", "id:42"),
            evaluator.keys(element, context, "@tenant", "#root.method.name", "'id:' + #id"))
        // #id evaluates to the Int 42, which cannot be cast to a String key.
        assertThrows<ClassCastException> { evaluator.keys(element, context, "#id") }
    }

    @Test
    fun `lock holds every key until its block ends and tryLock reports which way it went`() {
        val keys = arrayOf("lock:a", "lock:b")
        val during = lockService.lock(-1, TimeUnit.SECONDS, keys) {
            // lock:b is held, so the fallback gives busy; the lock:a probe has no fallback and
            // yields null.
            elsewhere { lockService.tryLock(-1, TimeUnit.SECONDS, arrayOf("lock:b"), { "busy" }) { "free" } } to
                elsewhere { lockService.tryLock(-1, TimeUnit.SECONDS, arrayOf("lock:a")) { "free" } }
        }
        assertEquals("busy" to null, during)
        // Both keys are free again once the block has returned.
        assertEquals("free", elsewhere { lockService.tryLock(-1, TimeUnit.SECONDS, keys) { "free" } })
    }

    @Test
    fun `context holds the target's logger only during a mutex call, and LockServiceImpl logs through it`(output: CapturedOutput) {
        assertEquals(Recorder::class.java.name, recorder.logger("1"))
        assertNull(ContextHolder.getCurrentLogger())
        // The library's success log line carries the key and the target class, so it went through
        // the context logger.
        assertTrue(output.lines().any { "successfully lock [ctx:1]" in it && "MutexTests\$Recorder" in it })

        // Storing null leaves a lookup that returns null.
        ContextHolder["nothing"] = null
        assertNull(ContextHolder.get()["nothing"])
    }

    @Test
    fun `redis mutex enabled false leaves the aspect and lock service out`() {
        // Only the auto-configuration is loaded here, so the missing beans depend on the property
        // alone.
        ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(MutexAutoConfiguration::class.java))
            .withPropertyValues("redis.mutex.enabled=false")
            .run { assertTrue(it.getBeansOfType(MutexAspect::class.java).isEmpty() && it.getBeansOfType(LockService::class.java).isEmpty()) }
    }
}
