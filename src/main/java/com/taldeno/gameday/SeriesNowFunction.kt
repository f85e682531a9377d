/*
 * Wraps the model's non-suspending series lookup as a function from id to details.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.SeriesDetails

internal class SeriesNowFunction(private val model: VodModel) : (Long) -> SeriesDetails? {
    override fun invoke(id: Long): SeriesDetails? = model.seriesNow(id)
}
