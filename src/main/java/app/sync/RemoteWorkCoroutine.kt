/*
 * Connects a multiprocess coroutine worker's remote work to its result future.
 */
package app.sync

import androidx.work.multiprocess.RemoteCoroutineWorker

/**
 * Runs the worker's remote work and completes its result future with the result,
 * or with the failure if the work or completing the future throws.
 */
internal suspend fun RemoteCoroutineWorker.runRemoteWork() {
    // Catching Throwable, cancellation included, completes the future on failure too instead of
    // leaving it pending.
    try {
        val result = doRemoteWork()
        future.set(result)
    } catch (t: Throwable) {
        future.setException(t)
    }
}
