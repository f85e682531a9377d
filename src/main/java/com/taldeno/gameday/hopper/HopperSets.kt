package com.taldeno.gameday.hopper

import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.GameState

/**
 * Shareable hopper loadouts.
 *
 * Every slot carries team ids alongside its id, so resolve() re-matches by game id
 * first, team pair second.
 */
object HopperSets {
    // How far ahead a PRE game still counts as upcoming (3h).
    const val SOON_MS = 3 * 3_600_000L

    /** The saveable slots, capture order. Auto slots stay home. */
    fun of(items: List<HopperItem>): List<SetSlot> =
        items.filter { !it.entry.auto }.map { item ->
            val s = item.slot
            // A slot without a game saves no teams and keeps its own league, so it can later
            // resolve by id only.
            val g = item.game?.game
            SetSlot(
                kind = s.kind, id = s.id, title = s.title,
                league = g?.league?.short ?: s.league, icon = s.icon,
                teams = listOfNotNull(g?.away?.id, g?.home?.id),
            )
        }

    /**
     * Resolve against live games. A slot that resolves to nothing today is SKIPPED, not
     * kept stale. Ids are valid through PRE; a code captured from a live hopper would
     * otherwise resolve its finished games and arrive already-dead.
     */
    fun resolve(set: HopperSet, games: Collection<GameView>): List<Slot> =
        set.slots.mapNotNull { s ->
            val g = when (s.kind) {
                // A finished game is skipped even on an id match, so the slot falls through to the
                // next non-finished meeting of the same teams.
                SlotKind.GAME -> games.firstOrNull { it.game.id == s.id && it.game.state != GameState.POST }
                    ?: sameTeams(s, games)
                // Channels are rebuilt from the saved fields without consulting games, so they are
                // never skipped.
                SlotKind.CHANNEL -> return@mapNotNull Slot(
                    kind = SlotKind.CHANNEL, id = s.id, title = s.title, icon = s.icon,
                )
            }
            // Two slots that resolve to the same game collapse here; distinctBy keeps the first in
            // saved order.
            g?.let(HopperItems::slotOf)
        }.distinctBy { it.key }

    private fun sameTeams(s: SetSlot, games: Collection<GameView>): GameView? {
        // With no saved teams there is nothing to match on, so an unmatched id drops the slot.
        if (s.teams.isEmpty()) return null
        // A slot without a league matches games of any league.
        val same = games.filter {
            it.game.state != GameState.POST &&
                (s.league == null || it.game.league.short == s.league)
        }
        // false sorts before true, so LIVE games come first, then the earliest start among each
        // group.
        val today = compareBy<GameView>({ it.game.state != GameState.LIVE }, { it.game.start })
        // Games with both teams first, then games sharing either team.
        same.filter { teamIds(it).containsAll(s.teams) }.minWithOrNull(today)?.let { return it }
        // This also matches a game sharing just one team, so a slot can resolve to a different
        // opponent.
        return same.filter { teamIds(it).any { id -> id in s.teams } }.minWithOrNull(today)
    }

    private fun teamIds(v: GameView) = listOfNotNull(v.game.away?.id, v.game.home?.id)

    /** Suggested fill: favorites first, then ranked matchups, red zone, close games, earliest
     *  start. LIVE games need streams; PRE games must start within SOON_MS. */
    fun top(games: Collection<GameView>, now: Long, hide: (GameView) -> Boolean, n: Int = 8): List<GameView> =
        games
            .filterNot { it.game.isWallCard }
            .filter {
                when (it.game.state) {
                    GameState.LIVE -> it.streams.isNotEmpty()
                    // A PRE game past its start gives a negative gap and still passes; a start 2h
                    // ahead gives 7,200,000 ≤ 10,800,000.
                    GameState.PRE -> it.game.start.toEpochMilli() - now <= SOON_MS
                    GameState.POST -> false
                }
            }
            .sortedWith(
                // hide(it) is passed through to the badge computation.
                compareByDescending<GameView> { it.favorite }
                    .thenByDescending { it.game.away?.rank != null && it.game.home?.rank != null }
                    .thenByDescending { it.game.isRedZone }
                    .thenByDescending { Excitement.badges(it.game, hide(it)).any { b -> b.heat == Heat.CLOSE } }
                    .thenBy { it.game.start }
            )
            .take(n)

    /** Default set names. */
    val NAMES = listOf("College Saturday", "NFL Sunday", "Premier League", "Custom 1", "Custom 2", "Custom 3")
}
