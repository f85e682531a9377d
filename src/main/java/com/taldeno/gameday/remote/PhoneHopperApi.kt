/*
 * Serves Channel Hopper to the phone as JSON routes over HopperStore and a world snapshot supplied
 * by the world lambda. get answers the read routes, or null for an unknown route. post strictly
 * parses the body as an object, then takes one world snapshot and resolves the hopper's items
 * once. It dispatches on the route to a store call and answers through done, whose body carries
 * ok, any error and the resulting state. Status codes are 200 on success, 409 when the store
 * refuses or the slot is gone, 400 for a malformed request and 404 for an unknown post route.
 */
package com.taldeno.gameday.remote

import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperItems
import com.taldeno.gameday.hopper.HopperSets
import com.taldeno.gameday.hopper.HopperStore
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.ui.startLabel

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The phone's view of Channel Hopper: JSON routes that read it and change it through
 * [HopperStore]. Every change answers with the state that results.
 */
class PhoneHopperApi(
    private val store: HopperStore,
    private val world: () -> HopperWorld,
    private val hop: (String) -> HopAnswer,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** An HTTP status code and the JSON body that goes with it. */
    class Answer(val code: Int, val json: String)

    /**
     * Each read route calls world() afresh; returning null leaves unknown routes to the caller.
     */
    fun get(route: String): Answer? = when (route) {
        STATE -> Answer(200, state(world()).toString())
        CHOICES -> Answer(200, choices(world()).toString())
        SETS -> Answer(200, sets().toString())
        else -> null
    }

    /** The named sets the TV has, each with its number of slots. */
    fun sets(): JsonObject {
        // Output follows the order of HopperSets.NAMES, not the store's, and names the store has
        // no set for are skipped.
        val state = store.state.value
        return buildJsonObject {
            put("sets", buildJsonArray {
                for (name in HopperSets.NAMES) {
                    val set = state.set(name) ?: continue
                    add(buildJsonObject {
                        put("name", name)
                        put("slots", set.slots.size)
                    })
                }
            })
        }
    }

    fun post(route: String, body: String): Answer {
        // runCatching covers both bad JSON and valid JSON that isn't an object, such as [1],
        // because jsonObject throws on a non-object; either gives 400.
        val obj = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return bad("That isn't JSON")
        // One snapshot serves both the key lookup and the state in the answer, so the two agree on
        // games and channels.
        val w = world()
        val items = items(w)
        val result = when (route) {
            HOP -> {
                // The key is checked on its own so a missing or non-string key gives 400, while a
                // well-formed key that is no longer in the hopper gives 409 with the current
                // state.
                text(obj, "key") ?: return bad("Which slot?")
                val item = postItem(items, obj)
                    ?: return done(w, HopAnswer.no(GONE))
                // A non-null refusal is returned as the answer and hop is never called for that
                // item.
                HopAnswer.refusal(item) ?: hop(item.key)
            }
            PIN -> {
                // Only a JSON boolean literal passes: the string "true" fails the isString check,
                // and a number such as 1 makes booleanOrNull return null.
                val pinned = (obj["pinned"] as? JsonPrimitive)
                    ?.takeIf { !it.isString }?.booleanOrNull
                    ?: return bad("Pin or unpin?")
                text(obj, "key") ?: return bad("Which slot?")
                val item = postItem(items, obj)
                    ?: return done(w, HopAnswer.no(GONE))
                if (pinned) {
                    // add returning false is read as the hopper being full.
                    if (store.add(item.slot)) HopAnswer.OK else HopAnswer.no(FULL)
                } else {
                    // The store's result is not checked, so unpinning always answers OK.
                    store.act(item.key, SlotAction.UNPIN)
                    HopAnswer.OK
                }
            }
            FILL_TOP -> {
                // The top games are chosen with the same clock and score-hiding rule used
                // elsewhere, then turned into slots; fill's count of zero means nothing new fit.
                val tiles = HopperSets.top(w.games.values, clock(), w.hideScore)
                    .map { HopperItems.slotOf(it) }
                if (store.fill(tiles) > 0) HopAnswer.OK else HopAnswer.no(NO_TOP)
            }
            CLEAR_AUTO -> {
                // The phone sends nothing; the keys come from the followed games.
                store.clearAuto(HopperItems.followed(w.games.values).map { it.key })
                HopAnswer.OK
            }
            LOAD_SET -> {
                val name = text(obj, "name") ?: return bad("Which set?")
                // A name must be a string of at most MAX_KEY characters and also one of the known
                // set names, or the answer is 400.
                if (name !in HopperSets.NAMES) return bad("Which set?")
                // loadSet resolves each stored entry against today's games; null means the TV has
                // no such set and zero means none of its entries resolved.
                val loaded = store.loadSet(name) { HopperSets.resolve(it, w.games.values) }
                when {
                    loaded == null -> HopAnswer.no("There's no set called $name on your TV")
                    loaded == 0 -> HopAnswer.no("Nothing from $name is on today")
                    else -> HopAnswer.OK
                }
            }
            ORDER -> {
                // A new order of at most eight keys; refused if the hopper changed meanwhile.
                val keys = (obj["keys"] as? JsonArray)?.takeIf { it.size <= 8 }
                    ?.map { element ->
                        (element as? JsonPrimitive)?.takeIf { it.isString }
                            ?.content?.takeIf { it.length <= MAX_KEY }
                    }?.takeIf { s -> s.all { it != null } }
                    ?: return bad("Which order?")
                // An empty array passes. Any non-string or overlong element leaves a null in the
                // list and gives 400, so by this line every entry is non-null; a false from
                // reorder is answered as CHANGED.
                if (store.reorder(keys.map { it!! })) HopAnswer.OK else HopAnswer.no(CHANGED)
            }
            REMOVE -> {
                text(obj, "key") ?: return bad("Which slot?")
                val item = postItem(items, obj)
                    ?: return done(w, HopAnswer.no(GONE))
                // Removal ignores the store's result and answers OK.
                store.act(item.key, SlotAction.REMOVE)
                HopAnswer.OK
            }
            ADD -> {
                val id = text(obj, "id") ?: return bad("Which one?")
                // A missing or unknown kind gives 400. A game that has ended (POST) or a channel
                // id that isn't a number resolves to null, which is answered with 409 rather than
                // 400.
                val slot = when (text(obj, "kind")) {
                    "game" -> w.games[id]?.takeIf { it.game.state != GameState.POST }
                        ?.let(HopperItems::slotOf)
                    "channel" -> id.toLongOrNull()?.let { channelId ->
                        // Favorites first, then any channel the TV knows.
                        w.favoriteChannels.firstOrNull { it.id == channelId }
                            ?: w.channel(channelId)
                    }?.let(HopperItems::slotOf)
                    else -> return bad("A game or a channel?")
                } ?: return done(w, HopAnswer.no("Your TV doesn't have that one any more"))
                if (store.add(slot)) HopAnswer.OK else HopAnswer.no(FULL)
            }
            else -> return Answer(404, error("Nothing here"))
        }
        // done rebuilds the state from the store as it is after the change, with the snapshot
        // taken before it.
        return done(w, result)
    }

    // The item the request's key names, among the items this request saw.
    private fun postItem(items: List<HopperItem>, obj: JsonObject): HopperItem? {
        // text applies the same string-only and length rules here, so postItem agrees with the
        // earlier key check.
        val key = text(obj, "key") ?: return null
        return items.firstOrNull { it.key == key }
    }

    /** The answer to a post, with the hopper as it is now. */
    private fun done(w: HopperWorld, result: HopAnswer): Answer = Answer(
        if (result.ok) 200 else 409,
        buildJsonObject {
            put("ok", result.ok)
            result.error?.let { put("error", it) }
            put("state", state(w))
        }.toString(),
    )

    /** A request that can't be acted on: 400 with the reason. */
    private fun bad(why: String): Answer = Answer(400, error(why))

    /**
     * The error body has the same ok and error fields as done's, but no state.
     */
    private fun error(why: String): String = buildJsonObject { put("ok", false); put("error", why) }.toString()

    /** The hopper's slots, resolved against this world. */
    private fun items(w: HopperWorld): List<HopperItem> =
        HopperItems.build(store.state.value, clock(), w.games, w.gamesLoaded, w.channel)

    /**
     * pinned counts the slots that aren't automatic; max is the fixed limit of eight and full
     * comes from the store.
     */
    fun state(w: HopperWorld): JsonObject {
        val state = store.state.value
        val items = items(w)
        return buildJsonObject {
            put("slots", buildJsonArray {
                for (item in items) add(slot(item, w))
            })
            put("pinned", items.count { !it.entry.auto })
            put("max", MAX)
            put("full", state.full)
            // The key that is playing, or null.
            put("playing", w.playing?.key)
        }
    }

    /**
     * One slot as the TV currently reads it: the show, and whether a Play on it will
     * start.
     */
    private fun slot(item: HopperItem, w: HopperWorld): JsonObject = buildJsonObject {
        // playing is non-null only for the slot whose key matches what is playing, so at most one
        // slot reads as playing.
        val entry = item.entry
        // Only when this slot is the one playing.
        val playing = w.playing?.takeIf { it.key == item.key }
        put("key", item.key)
        // A slot that isn't automatic is pinned.
        put("pinned", !entry.auto)
        put("ended", entry.ended)
        put("playing", playing != null)
        when (item.slot.kind) {
            SlotKind.CHANNEL -> {
                val channel = item.channel
                put("kind", "channel")
                put("canPlay", true)
                // When the channel can't be resolved, the title stored in the slot is used and
                // line is null.
                put("title", channel?.title ?: item.slot.title)
                // Channels have no status.
                put("status", "")
                put("live", false)
                put("hidden", false)
                put("line", channel?.let { w.nowOn(it.id) })
            }
            SlotKind.GAME -> {
                val game = item.game?.game
                // A replay counts only for the slot that is playing.
                val replay = playing?.replaying == true
                put("kind", "game")
                // canPlay uses the same refusal check as the hop route, so the button matches what
                // hop would do.
                put("canPlay", HopAnswer.refusal(item) == null)
                put("league", game?.league?.short ?: item.slot.league)
                put("live", game?.state == GameState.LIVE)
                // An ended slot reads "Final" once the game is over, else "Over";
                // a replay reads "Replay".
                put(
                    "status",
                    when {
                        // Ended wins over every other case: an ended slot whose game is LIVE reads
                        // "Over", and one whose game is POST reads "Final".
                        entry.ended -> if (game?.state == GameState.POST) "Final" else "Over"
                        game == null -> ""
                        replay -> "Replay"
                        game.state == GameState.LIVE -> game.detail
                        game.state == GameState.PRE -> startLabel(game.start, zone)
                        else -> game.detail
                    },
                )
                // A score exists once the game has started; it is hidden during a
                // replay or when the user hides scores for the game.
                val revealed = game != null && game.state != GameState.PRE
                // game is non-null here only when item.game is, so the !! cannot throw. A PRE game
                // gives revealed false and so hidden false, even during a replay.
                val hidden = revealed && (replay || w.hideScore(item.game!!))
                put("hidden", hidden)
                if (game == null) {
                    put("title", item.slot.title)
                    put("line", null as String?)
                } else if (game.isEventCard) {
                    val teams = game.eventCard()
                    put("title", teams.title)
                    // A replay shows the game's own subtitle instead of the card's.
                    val line = (if (replay) game.subtitle else teams.subtitle).let { sub ->
                        if (game.segment.isEmpty()) sub else "${game.segment} · $sub"
                    }
                    put("line", line.ifBlank { null })
                } else {
                    put("title", game.headline())
                    // An empty network list joins to an empty string, which is sent as null.
                    put("line", game.networks.joinToString(" · ").ifBlank { null })
                    put("teams", buildJsonArray {
                        // Away comes first, then home; a missing team reads "TBD", and a score is
                        // sent only when it is revealed and not hidden.
                        for ((team, score) in listOf(game.away to game.awayScore, game.home to game.homeScore)) {
                            add(buildJsonObject {
                                put("abbr", team?.abbr ?: "TBD")
                                put("score", if (revealed && !hidden) score else null)
                            })
                        }
                    })
                }
            }
        }
    }

    /**
     * What could be added: live games, games starting within three hours and favorite
     * channels, each marked with whether it is already pinned.
     */
    fun choices(w: HopperWorld): JsonObject {
        val state = store.state.value
        val now = Instant.ofEpochMilli(clock())
        // The window runs both ways, so a PRE game whose start was up to three hours ago still
        // counts. A start 2h59m away is in, while 3h01m away is out.
        val games = w.games.values
            .filter { it.game.state == GameState.LIVE || (it.game.state == GameState.PRE &&
                Duration.between(now, it.game.start).toMillis() in -SOON_MS..SOON_MS) }
            .sortedWith(compareBy({ it.game.state != GameState.LIVE }, { it.game.start }))
            .take(MAX_CHOICES)
        return buildJsonObject {
            put("games", buildJsonArray {
                for (item in games) {
                    val game = item.game
                    val key = Slot.keyOf(SlotKind.GAME, game.id)
                    add(buildJsonObject {
                        put("kind", "game")
                        put("id", game.id)
                        put("key", key)
                        put("league", game.league.short)
                        put("title", if (game.isEventCard) game.eventCard().title else game.headline())
                        put("live", game.state == GameState.LIVE)
                        put("status", if (game.state == GameState.LIVE) game.detail else startLabel(game.start, zone))
                        // line is "No stream yet" only when the game has no streams, otherwise
                        // null.
                        put("line", item.streams.takeIf { it.isEmpty() }?.let { "No stream yet" })
                        put("added", state.isPinned(key))
                    })
                }
            })
            put("channels", buildJsonArray {
                // At most MAX_CHOICES favorites, in the order the world lists them; ids are sent
                // as strings to match what the add route parses.
                for (channel in w.favoriteChannels.take(MAX_CHOICES)) {
                    val key = Slot.keyOf(SlotKind.CHANNEL, channel.id.toString())
                    add(buildJsonObject {
                        put("kind", "channel")
                        put("id", channel.id.toString())
                        put("key", key)
                        put("title", channel.title)
                        put("live", false)
                        put("status", "")
                        put("line", w.nowOn(channel.id))
                        put("added", state.isPinned(key))
                    })
                }
            })
        }
    }

    /**
     * Numbers, booleans and nulls are rejected as well as strings longer than MAX_KEY, so callers
     * get null for any of these.
     */
    private fun text(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.length <= MAX_KEY }

    companion object {
        const val STATE = "/state"
        const val CHOICES = "/choices"
        const val SETS = "/sets"
        const val HOP = "/hop"
        const val PIN = "/pin"
        const val FILL_TOP = "/fill-top"
        const val CLEAR_AUTO = "/clear-auto"
        const val LOAD_SET = "/load-set"
        const val ORDER = "/order"
        const val REMOVE = "/remove"
        const val ADD = "/add"

        /**
         * These sets name the same routes that get and post handle.
         */
        val GETS = setOf(STATE, CHOICES, SETS)
        val POSTS = setOf(HOP, ORDER, PIN, REMOVE, ADD, CLEAR_AUTO, FILL_TOP, LOAD_SET)

        // Messages the phone shows.
        const val CHANGED = "Channel Hopper changed on the TV · here it is now"
        const val GONE = "That's not in Channel Hopper any more"
        const val FULL = "Channel Hopper is full · remove a pinned slot first"
        const val NO_TOP = "No more top games to add · Channel Hopper is full or they're in already"

        /**
         * Three hours: 3 × 60 × 60 × 1000 = 10,800,000 ms.
         */
        const val SOON_MS = 3 * 60 * 60 * 1000L

        /**
         * Only reported to the phone as max; the order route's limit of eight is written out there
         * separately.
         */
        private const val MAX = 8
        private const val MAX_CHOICES = 40
        /**
         * Caps every string field text reads and each key in an order.
         */
        private const val MAX_KEY = 200

        // Strict parsing, no lenient quoting.
        private val JSON = Json { isLenient = false }
    }
}
