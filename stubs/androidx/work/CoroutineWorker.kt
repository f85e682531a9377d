// Stand-in for androidx.work.CoroutineWorker and WorkerParameters (work-runtime): the worker WorkManager (stubs) builds
// by reflection with (Context, WorkerParameters) and whose doWork() it runs on Dispatchers.Default. Result stands in for
// ListenableWorker.Result; a run that throws counts as failed.
package androidx.work

import android.content.Context
import java.util.UUID

class WorkerParameters(val id: UUID)

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) {
    val applicationContext: Context = appContext
    val id: UUID = params.id

    abstract suspend fun doWork(): Result

    class Result private constructor() {
        companion object {
            fun success() = Result()
        }
    }
}
