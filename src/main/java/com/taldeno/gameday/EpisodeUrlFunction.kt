/*
 * Adapts the model's episode URL builder to a plain two-argument function type.
 */
package com.taldeno.gameday

internal class EpisodeUrlFunction(private val model: VodModel) : (Long, String) -> String {
    override fun invoke(id: Long, ext: String): String = model.episodeUrl(id, ext)
}
