// Stand-in for androidx.media3.exoplayer.upstream LoadErrorHandlingPolicy and DefaultLoadErrorHandlingPolicy
// (media3-exoplayer). The player stand-in asks it after each failed open: retry after the delay, or fail.
package androidx.media3.exoplayer.upstream

import androidx.media3.common.C
import androidx.media3.common.ParserException
import java.io.FileNotFoundException
import java.io.IOException

interface LoadErrorHandlingPolicy {
    /** The failed load: its error, and how many times it has failed so far (1 on the first failure). */
    class LoadErrorInfo(val exception: IOException, val errorCount: Int)

    /** Milliseconds to wait before the next try, or C.TIME_UNSET to fail the load now. */
    fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long

    fun getMinimumLoadableRetryCount(dataType: Int): Int
}

/** Retries after 0, 1, 2 … up to 5 s, three times; unreadable content and missing files are not retried. */
open class DefaultLoadErrorHandlingPolicy : LoadErrorHandlingPolicy {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val e = loadErrorInfo.exception
        if (e is ParserException || e is FileNotFoundException) return C.TIME_UNSET
        return minOf((loadErrorInfo.errorCount - 1) * 1000L, 5000L)
    }

    override fun getMinimumLoadableRetryCount(dataType: Int): Int = 3
}
