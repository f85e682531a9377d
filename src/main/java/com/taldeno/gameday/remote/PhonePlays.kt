package com.taldeno.gameday.remote

/**
 * Carries out a [PhonePlay]: the route is asked first where it can take the play,
 * otherwise the app plays it itself.
 */
object PhonePlays {

    /**
     * Null only when the chosen handler returns null; a playing title always gives a refusal.
     */
    fun play(target: PhonePlay, route: PlayerRoute, app: PhoneApp): HopAnswer? {
        // A playing title blocks every play.
        if (app.vodPlaying) return HopAnswer.no(VOD_ON)

        // Game and Channel use asItem's hopper item; OpenWall, Resume and Title skip the route
        // entirely.
        return when (target) {
            // A game without streams is refused before anything is asked.
            is PhonePlay.Game -> {
                if (target.view.streams.isEmpty()) {
                    HopAnswer.no("No stream for ${target.view.game.headline()} yet")
                } else {
                    // Safe to force: asItem never returns null for Game or Channel.
                    val item = target.asItem()!!
                    // A null from the route means it didn't take the item, so the app plays it
                    // locally.
                    route.play(item) ?: app.playItem(item)
                }
            }

            is PhonePlay.Channel -> route.play(target.asItem()!!) ?: app.playChannel(target.list, target.index)

            // The route gets the feed first; without an answer the app plays the tile itself.
            is PhonePlay.Tile -> route.feed(target.view.game.id, target.channelId) ?: app.playTile(target.view, target.channelId)

            is PhonePlay.OpenWall -> app.openWall(target.view)

            is PhonePlay.Resume -> app.resume(target.entry)

            is PhonePlay.Title -> app.openTitle(target.item)
        }
    }

    const val VOD_ON = "Your TV is playing a movie or show. Stop it there first."

    /**
     * Not used in this file; the game refusal builds its own message with the headline.
     */
    const val NO_STREAM = "No stream for that yet"
}
