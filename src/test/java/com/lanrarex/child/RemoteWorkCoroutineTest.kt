/*
 * Checks that runRemoteWork, started as a coroutine on a RemoteCoroutineWorker, settles the
 * worker's future with whatever doRemoteWork produces. worker() builds WorkerParameters whose
 * executors run every task on the calling thread, and run() starts runRemoteWork on that worker.
 * Each test then reads the outcome through the future: a returned Result, a thrown exception, or a
 * thrown cancellation.
 */
package com.lanrarex.child

import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.multiprocess.RemoteCoroutineWorker
import app.sync.runRemoteWork
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteWorkCoroutineTest {

    /**
     * doRemoteWork just calls the lambda, so each test chooses to return a Result or throw.
     */
    private class SyncWorker(context: Context, params: WorkerParameters, private val work: () -> Result) :
        RemoteCoroutineWorker(context, params) {
        override suspend fun doRemoteWork(): Result = work()
    }

    private fun worker(work: () -> Result): SyncWorker {
        // Runs each task on the calling thread, so neither executor hands work to another thread.
        val direct = Executor { it.run() }
        // The two trailing lambdas answer update requests with futures that are never completed.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() },
        )
        return SyncWorker(RuntimeEnvironment.getApplication(), params, work)
    }

    /** Runs the remote work as a coroutine, as the worker's own startWork does. */
    private fun SyncWorker.run(): SyncWorker = apply {
        // Failures are rethrown by the completion's getOrThrow, so anything escaping runRemoteWork
        // fails the test instead of vanishing.
        val block: suspend () -> Unit = { runRemoteWork() }
        block.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
    }

    @Test
    fun futureCompletesWithTheResult() {
        val output = Data.Builder().putInt("synced", 3).build()
        val w = worker { Result.success(output) }.run()
        // The one-second timeout turns a future left pending into a TimeoutException rather than a
        // hung test.
        assertEquals(Result.success(output), w.future.get(1, TimeUnit.SECONDS))
    }

    @Test
    fun futureFailsWithWhatTheWorkThrows() {
        val boom = IllegalStateException("server down")
        val failed = worker { throw boom }.run()
        val e = assertThrows(ExecutionException::class.java) { failed.future.get(1, TimeUnit.SECONDS) }
        // assertSame checks that the cause is the very exception the work threw.
        assertSame(boom, e.cause)

        // Cancellation is caught too, so the future is not left pending.
        val cancelled = worker { throw CancellationException("stopped") }.run()
        // isDone is checked first because a get on a pending future would only time out.
        assertTrue(cancelled.future.isDone)
        // Exception is broad on purpose: a cancelled future throws CancellationException, a failed
        // one ExecutionException.
        assertThrows(Exception::class.java) { cancelled.future.get(1, TimeUnit.SECONDS) }
    }
}
