// Stand-in for androidx.work OneTimeWorkRequest, OneTimeWorkRequestBuilder, Constraints and NetworkType
// (work-runtime): the request WorkManager (stubs) runs once after its initial delay.
package androidx.work

import java.util.UUID
import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, UNMETERED }

class Constraints private constructor(val requiredNetworkType: NetworkType, val requiresDeviceIdle: Boolean) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        private var idle = false

        fun setRequiredNetworkType(networkType: NetworkType) = apply { network = networkType }
        fun setRequiresDeviceIdle(requiresDeviceIdle: Boolean) = apply { idle = requiresDeviceIdle }
        fun build() = Constraints(network, idle)
    }
}

class OneTimeWorkRequest private constructor(
    val id: UUID,
    internal val workerClass: Class<out CoroutineWorker>,
    internal val initialDelayMs: Long,
    val constraints: Constraints,
    val tags: Set<String>,
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>) {
        private var delayMs = 0L
        private var constraints = Constraints.Builder().build()
        private val tags = LinkedHashSet<String>()

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit) = apply { delayMs = timeUnit.toMillis(duration) }
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun addTag(tag: String) = apply { tags += tag }
        fun build() = OneTimeWorkRequest(UUID.randomUUID(), workerClass, delayMs, constraints, tags.toSet())
    }
}

inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)
