/*
 * Adapts the model's movie URL builder, taking id and extension, to a function type.
 */
package com.taldeno.gameday

internal class MovieUrlFunction(private val model: VodModel) : (Long, String) -> String {
    override fun invoke(id: Long, ext: String): String = model.movieUrl(id, ext)
}
