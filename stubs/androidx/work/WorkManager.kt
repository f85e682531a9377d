// Stand-in for androidx.work (work-runtime): WorkManager, WorkInfo, ExistingWorkPolicy. Not served here, so written
// from the project's calls. Unique work runs for real in this process on a coroutine scope: the initial delay and the
// KEEP / REPLACE / APPEND_OR_REPLACE policies are honoured and each run's WorkInfo state is kept; constraints are kept
// on the request but taken as met, and nothing outlives the process. getWorkInfosForUniqueWork answers with a plain
// Future (no Guava here) that is already complete.
package androidx.work

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND_OR_REPLACE }

class WorkInfo(val id: UUID, val state: State) {
    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

        val isFinished get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}

class WorkManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Each unique name's runs in order: at most one ENQUEUED or RUNNING, the rest BLOCKED behind it. */
    private val chains = HashMap<String, MutableList<Run>>()

    private class Run(val name: String, val request: OneTimeWorkRequest) {
        @Volatile var state = WorkInfo.State.BLOCKED
        var job: Job? = null
    }

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest) {
        synchronized(this) {
            val chain = chains.getOrPut(uniqueWorkName) { ArrayList() }
            val open = chain.filter { !it.state.isFinished }
            when (existingWorkPolicy) {
                ExistingWorkPolicy.KEEP -> if (open.isNotEmpty()) return
                ExistingWorkPolicy.REPLACE -> open.forEach { stop(it, WorkInfo.State.CANCELLED) }
                // Waits behind the last open run and starts once it succeeds.
                ExistingWorkPolicy.APPEND_OR_REPLACE -> if (open.isNotEmpty()) {
                    chain += Run(uniqueWorkName, work)
                    return
                }
            }
            // A fresh chain: finished runs leave the name.
            chain.clear()
            chain += Run(uniqueWorkName, work).also(::start)
        }
    }

    fun cancelUniqueWork(uniqueWorkName: String) {
        synchronized(this) {
            chains[uniqueWorkName]?.filter { !it.state.isFinished }?.forEach { stop(it, WorkInfo.State.CANCELLED) }
        }
    }

    fun getWorkInfosForUniqueWork(uniqueWorkName: String): Future<List<WorkInfo>> = CompletableFuture.completedFuture(
        synchronized(this) { chains[uniqueWorkName].orEmpty().map { WorkInfo(it.request.id, it.state) } },
    )

    private fun start(run: Run) {
        run.state = WorkInfo.State.ENQUEUED
        run.job = scope.launch {
            delay(run.request.initialDelayMs)
            synchronized(this@WorkManager) {
                if (run.state != WorkInfo.State.ENQUEUED) return@launch
                run.state = WorkInfo.State.RUNNING
            }
            val ok = try {
                run.request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(run.request.id)).doWork()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Log.e(TAG, "work ${run.request.id} (${run.name}) failed", t)
                false
            }
            synchronized(this@WorkManager) {
                if (run.state != WorkInfo.State.RUNNING) return@launch
                run.state = if (ok) WorkInfo.State.SUCCEEDED else WorkInfo.State.FAILED
                val chain = chains[run.name] ?: return@launch
                val next = chain.getOrNull(chain.indexOf(run) + 1)?.takeIf { it.state == WorkInfo.State.BLOCKED }
                    ?: return@launch
                // Runs waiting on a failed one fail with it.
                if (ok) start(next) else chain.filter { !it.state.isFinished }.forEach { stop(it, WorkInfo.State.FAILED) }
            }
        }
    }

    private fun stop(run: Run, state: WorkInfo.State) {
        run.state = state
        run.job?.cancel()
    }

    companion object {
        private const val TAG = "WorkManager"
        private var instance: WorkManager? = null

        /** One manager per application; a new application (a new Robolectric test) gets a new one. */
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.context === app } ?: WorkManager(app).also {
                instance?.scope?.cancel()
                instance = it
            }
        }
    }
}
