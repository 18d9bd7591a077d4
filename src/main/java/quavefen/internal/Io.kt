package quavefen.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The platform IO dispatcher, the default of [quavefen.QuaveFenClient.BaseBuilder.defaultDispatcher]. */
internal val defaultIODispatcher: CoroutineDispatcher = Dispatchers.IO

/**
 * Runs the blocking [block] on [defaultIODispatcher]; cancelling the caller interrupts its thread.
 */
internal suspend fun <T> runIoInterruptible(block: () -> T): T = runInterruptible(defaultIODispatcher, block)
