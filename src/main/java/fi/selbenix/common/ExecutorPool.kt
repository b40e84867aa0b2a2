package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Contains the shared thread pools. */
object ExecutorPool {

    /** An [Executor] that executes code on the UI thread. */
    val uiExecutor: Executor = UiThreadExecutor

    /** Single ThreadPool for (non-IO) CPU-bound tasks. */
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()

    /** General use CPU threadpool. */
    val cpuPoolExecutor: Executor = Executors.newCachedThreadPool()

    /** Single ThreadPool for all local file system IO tasks. */
    val fsExecutor: Executor = Executors.newSingleThreadExecutor()

    /** Fixed size thread pool for network tasks. */
    val networkCpuPool: Executor = Executors.newFixedThreadPool(10)
}
