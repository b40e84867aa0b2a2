package fi.selbenix.editions.internal.provider

import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

/**
 * A single thread, so work dispatched here never runs in parallel.
 */
internal val fsWriteContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
