package com.taldeno.gameday.ui

import com.taldeno.gameday.home.JumpItem

/**
 * Stable key for a [JumpItem]. Used both as the lazy item key and as the
 * focus key of its card in [JumpBackIn].
 */
internal fun jumpKey(item: JumpItem): String = when (item) {
    is JumpItem.Game -> "game-${item.view.game.id}"
    is JumpItem.Channel -> "ch-${item.channel.id}"
    is JumpItem.Title -> "title-${item.entry.item.id}"
}
