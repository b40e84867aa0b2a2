package fi.selbenix.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * cpu and fs each run on a single thread, so their tasks run one at a time in submission order;
 * network runs at most 10 tasks at once.
 */
object CoroutineContexts {
    /** Executes code on the CPU pool thread. */
    val cpu: CoroutineDispatcher = ExecutorPool.cpuExecutor.asCoroutineDispatcher()

    /** Executes code on the combined CPU pool thread. */
    val cpuPool: CoroutineDispatcher = ExecutorPool.cpuPoolExecutor.asCoroutineDispatcher()

    /** Executes code on the FS pool thread. */
    val fs: CoroutineDispatcher = ExecutorPool.fsExecutor.asCoroutineDispatcher()

    /** Executes code on the network pool thread. */
    val network: CoroutineDispatcher = ExecutorPool.networkCpuPool.asCoroutineDispatcher()
}
