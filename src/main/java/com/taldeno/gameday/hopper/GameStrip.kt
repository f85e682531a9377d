package com.taldeno.gameday.hopper

import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.GameState

/**
 * The strip's candidate roster, kept as data rather than UI.
 */
object GameStrip {
	/** Hop targets besides the current game. */
	const val MAX_OTHERS = 10

	/** Live games, and upcoming ones within three hours of their start, that have streams. */
	fun eligible(gv: GameView, now: Long): Boolean {
		// A game with no streams is never a hop target, whatever its state.
		if (gv.streams.isEmpty()) return false
		return when (gv.game.state) {
			GameState.LIVE -> true
			// Three hours in milliseconds.
			GameState.PRE -> gv.game.start.toEpochMilli() - now <= 10_800_000L
			GameState.POST -> false
		}
	}

	fun redZone(gv: GameView, hidden: Boolean): Boolean =
		gv.game.isRedZone || Excitement.badges(gv.game, hidden).any { it.heat == Heat.RED_ZONE }

	/**
	 * Earlier keys win outright: a favorite beats any score, and start time only breaks ties,
	 * earliest first.
	 */
	fun order(
		pinned: (String) -> Boolean,
		hide: (GameView) -> Boolean,
	): Comparator<GameView> =
		compareByDescending<GameView> { it.favorite }
			.thenByDescending { pinned(it.game.id) }
			.thenByDescending { it.game.away?.rank != null && it.game.home?.rank != null }
			.thenByDescending { redZone(it, hide(it)) }
			.thenByDescending { Excitement.score(it.game, hide(it)) }
			.thenByDescending { it.game.state == GameState.LIVE }
			.thenBy { it.game.start }

	/**
	 * Puts the current game first, then the rest.
	 */
	fun of(
		playing: GameView,
		games: Collection<GameView>,
		now: Long,
		pinned: (String) -> Boolean,
		hide: (GameView) -> Boolean,
		max: Int = MAX_OTHERS,
	): List<GameView> {
		// Prefer the fresher copy of the current game from the roster, if present.
		val game = games.firstOrNull { it.game.id == playing.game.id }?.game ?: playing.game
		// Skips the current game and eligibility failures first, then drops repeated ids so a game
		// never fills two slots; sort and cap come after.
		val others = games
			.asSequence()
			.filter { it.game.id != playing.game.id && eligible(it, now) }
			.distinctBy { it.game.id }
			.sortedWith(order(pinned, hide))
			.take(max)
			.toList()
		// The current game always leads, so the result holds up to max + 1 entries, one even when
		// nothing else qualifies.
		return listOf(playing.copy(game = game)) + others
	}
}
