package com.taldeno.gameday.data

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Load failures that carry a server status are retried on the [ServerError] schedule; everything
 * else keeps ExoPlayer's defaults.
 */
@UnstableApi
object ProviderLoadPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val e = loadErrorInfo.exception
        return if (ServerError.statusOf(e) != null) {
            ServerError.retryDelayMs(loadErrorInfo.errorCount)
        } else {
            super.getRetryDelayMsFor(loadErrorInfo)
        }
    }
}
