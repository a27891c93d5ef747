package com.github.alralin.redis.example

import com.github.alralin.redis.mutex.core.Mutex
import kotlin.concurrent.thread
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Service

/**
 * Example host application: the library comes in through its auto-configuration alone.
 * Each command-line argument is an order id, processed in its own thread under the lock 'order:<id>'.
 */
@SpringBootApplication
class ExampleApplication {

    @Bean
    fun runner(orders: OrderService) = CommandLineRunner { args ->
        args.map { id -> thread { println(orders.process(id)) } }.forEach { it.join() }
    }
}

@Service
class OrderService {

    @Mutex("'order:' + #id")
    fun process(id: String): String {
        Thread.sleep(200)
        return "processed $id on ${Thread.currentThread().name}"
    }
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args).close()
}
