/*
 * Supplies coroutine dispatchers built from executors registered in the service container, with
 * one shared factory instance for each executor qualifier.
 */
package app.di

import kotlinx.coroutines.asCoroutineDispatcher as toDispatcher
import executors.BackgroundExecutor
import executors.BlockingExecutor
import executors.ComputeExecutor
import executors.UiExecutor
import request.RequestBuilder
import service.ServiceFactory
import service.ServiceKey

/** 按 executor 限定符从容器取得 Executor，并转换为 dispatcher。 */
class ServiceExecutorFactory(
    val kind: Int,
) : ServiceFactory {
    /**
     * Kind 0 maps to background, 1 to compute, 2 to blocking, and any other value to the UI
     * executor. Each call fetches the executor anew and wraps it in a new dispatcher.
     */
    override fun provide(context: RequestBuilder): Any = when (kind) {
        0 -> (context.get(ServiceKey<java.util.concurrent.Executor>(BackgroundExecutor::class.java, java.util.concurrent.Executor::class.java)) as java.util.concurrent.Executor).toDispatcher()
        1 -> (context.get(ServiceKey<java.util.concurrent.Executor>(ComputeExecutor::class.java, java.util.concurrent.Executor::class.java)) as java.util.concurrent.Executor).toDispatcher()
        2 -> (context.get(ServiceKey<java.util.concurrent.Executor>(BlockingExecutor::class.java, java.util.concurrent.Executor::class.java)) as java.util.concurrent.Executor).toDispatcher()
        else -> (context.get(ServiceKey<java.util.concurrent.Executor>(UiExecutor::class.java, java.util.concurrent.Executor::class.java)) as java.util.concurrent.Executor).toDispatcher()
    }
    /**
     * These four instances cover every kind, so the factory can be registered without creating new
     * objects.
     */
    companion object {
        @JvmField
        val backgroundProvider = ServiceExecutorFactory(0)
        @JvmField
        val computeProvider = ServiceExecutorFactory(1)
        @JvmField
        val blockingProvider = ServiceExecutorFactory(2)
        @JvmField
        val uiProvider = ServiceExecutorFactory(3)
    }
}
