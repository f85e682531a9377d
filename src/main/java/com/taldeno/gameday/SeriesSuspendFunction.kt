/*
 * Wraps the model's suspending series lookup as a suspend function from id to details.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.SeriesDetails

internal class SeriesSuspendFunction(private val model: VodModel) : suspend (Long) -> SeriesDetails? {
    override suspend fun invoke(id: Long): SeriesDetails? = model.series(id)
}
