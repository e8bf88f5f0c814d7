// Stands in for androidx.work.multiprocess.RemoteCoroutineWorker (work-multiprocess, not on Maven Central), on the served work-runtime.
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

abstract class RemoteCoroutineWorker(context: Context, parameters: WorkerParameters) :
    ListenableWorker(context, parameters) {

    /** Private in the library; internal here so that app.sync's runRemoteWork() can complete it. */
    internal val future: SettableFuture<Result> = SettableFuture.create()

    abstract suspend fun doRemoteWork(): Result

    /** No second process here: the remote work runs in this one, as a coroutine started on the calling thread. */
    override fun startWork(): ListenableFuture<Result> {
        val work: suspend () -> Result = { doRemoteWork() }
        work.startCoroutine(Continuation(EmptyCoroutineContext) { outcome ->
            outcome.fold({ future.set(it) }, { future.setException(it) })
        })
        return future
    }

    override fun onStopped() {
        future.cancel(true)
    }
}
