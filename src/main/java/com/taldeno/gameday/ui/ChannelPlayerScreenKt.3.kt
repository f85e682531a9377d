/*
 * Small helpers for the channel player screen. Private functions each write one value into a
 * Compose state holder or read one back. Public relays hand a fixed argument list to the screen's
 * numbered lambdas and to ChannelPanel. Private composable wrappers call ChannelPlayerScreen,
 * InfoBar, NumberEntry and PeekCard with the same arguments in the same order. Every write goes
 * through a snapshot state object, so composables that read that holder are scheduled to
 * recompose. No helper checks, transforms or reorders its inputs, and Java callers see these
 * top-level functions as static members of ChannelPlayerScreenKt.
 */
@file:JvmName("ChannelPlayerScreenKt")

package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.media3.exoplayer.ExoPlayer
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.LiveTvState
import com.taldeno.gameday.catchup.CatchUpAccess
import com.taldeno.gameday.catchup.CatchUpSession
import com.taldeno.gameday.catchup.RestartItem
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.catchup.ZoneState
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.StreamUrls
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.Nudge
import com.taldeno.gameday.timeshift.LiveShift
import java.time.ZoneId
import kotlinx.coroutines.Job

// Accessors behind the screen's delegated state holders.

private fun LiveTvState(state: androidx.compose.runtime.State<LiveTvState>): LiveTvState = state.value

/**
 * Stores a non-null channel, so this setter can replace the holder's channel but never clear it.
 * setChannelSecond has the same body, and which holder changes depends only on the state object
 * passed in.
 */
private fun setChannelFirst(state: androidx.compose.runtime.MutableState<com.taldeno.gameday.data.LiveChannel>, channel: com.taldeno.gameday.data.LiveChannel) {
    state.value = channel
}

private fun setChannelSecond(state: androidx.compose.runtime.MutableState<com.taldeno.gameday.data.LiveChannel>, channel: com.taldeno.gameday.data.LiveChannel) {
    state.value = channel
}

/**
 * Writes through intValue, which MutableIntState keeps as a primitive without boxing. For example,
 * setIntFirst(s, 3) makes the next read of s.intValue return 3 and invalidates readers of s.
 * setIntSecond and setIntThird behave the same.
 */
private fun setIntFirst(state: androidx.compose.runtime.MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * These setters take MutableState<ProviderAnswer>, a non-null holder. Because MutableState is
 * invariant, the MutableState<ProviderAnswer?> that ChannelPlayerScreenRelay233 receives cannot be
 * passed to them.
 */
private fun setProviderAnswerFirst(state: androidx.compose.runtime.MutableState<ProviderAnswer>, answer: ProviderAnswer) {
    state.value = answer
}

private fun setProviderAnswerSecond(state: androidx.compose.runtime.MutableState<ProviderAnswer>, answer: ProviderAnswer) {
    state.value = answer
}

/**
 * The holder type is SlowCard?, but the argument is non-null, so this only replaces the card;
 * clearing it is not possible through this function. The same holds for setSlowRetry, setNotice's
 * caller-side pattern, setCatchUpSession, setPeek and setKey.
 */
private fun setSlowCard(state: androidx.compose.runtime.MutableState<SlowCard?>, card: SlowCard) {
    state.value = card
}

private fun setSlowRetry(state: androidx.compose.runtime.MutableState<SlowRetry?>, retry: SlowRetry) {
    state.value = retry
}

private fun setIntSecond(state: androidx.compose.runtime.MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * This is the Long counterpart of the int setters: longValue stores the primitive unboxed.
 * setLongSecond through setLongSixth have identical bodies and differ only in the holder they
 * receive.
 */
private fun setLongFirst(state: androidx.compose.runtime.MutableLongState, l: Long) {
    state.longValue = l
}

private fun setLongSecond(state: androidx.compose.runtime.MutableLongState, l: Long) {
    state.longValue = l
}

private fun setNotice(state: androidx.compose.runtime.MutableState<Notice>, notice: Notice) {
    state.value = notice
}

private fun setCatchUpSession(state: androidx.compose.runtime.MutableState<CatchUpSession?>, session: CatchUpSession) {
    state.value = session
}

private fun setLongThird(state: androidx.compose.runtime.MutableLongState, l: Long) {
    state.longValue = l
}

private fun setIntThird(state: androidx.compose.runtime.MutableIntState, i: Int) {
    state.intValue = i
}

private fun setLongFourth(state: androidx.compose.runtime.MutableLongState, l: Long) {
    state.longValue = l
}

/**
 * Named like the type it returns. Reading value during composition records the read, so the caller
 * recomposes when the holder's value changes.
 */
private fun HopperHost(state: androidx.compose.runtime.State<HopperHost>): HopperHost = state.value

private fun setPeek(state: androidx.compose.runtime.MutableState<Peek?>, peek: Peek) {
    state.value = peek
}

/**
 * Unlike the other setters, this one takes Long?, so passing null clears the holder. For example,
 * setBoxedLong(s, null) leaves s.value null, while 5L is stored as a boxed Long.
 */
private fun setBoxedLong(state: androidx.compose.runtime.MutableState<Long?>, l: Long?) {
    state.value = l
}

/**
 * Replaces the zone seen by readers of this holder. ZoneId is immutable, so the instance stored
 * here cannot change afterwards.
 */
private fun setZoneId(state: androidx.compose.runtime.MutableState<ZoneId>, id: ZoneId) {
    state.value = id
}

private fun setZoneState(state: androidx.compose.runtime.MutableState<ZoneState>, zoneState: ZoneState) {
    state.value = zoneState
}

/**
 * Same pattern as HopperHost: it returns state.value and subscribes a composing caller to that
 * holder.
 */
private fun Boolean(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun setKey(state: androidx.compose.runtime.MutableState<Key?>, key: Key) {
    state.value = key
}

/**
 * Overwrites the whole string; an empty string is stored as given.
 */
private fun setText(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun setLongFifth(state: androidx.compose.runtime.MutableLongState, l: Long) {
    state.longValue = l
}

private fun setLongSixth(state: androidx.compose.runtime.MutableLongState, l: Long) {
    state.longValue = l
}

// Entry points that forward to the screen's panel and event lambdas.

@Composable
fun ChannelPanelRelay(list: List<com.taldeno.gameday.data.LiveChannel>, channel: com.taldeno.gameday.data.LiveChannel, function1: Function1<com.taldeno.gameday.data.LiveChannel, Unit>, function0: Function0<Unit>, function02: Function0<Unit>, function03: Function0<Unit>, item: RestartItem?, boolean: Boolean, boolean2: Boolean, function04: Function0<Unit>?, function05: Function0<Unit>?, boolean3: Boolean, altChannel: LiveChannel?, function06: Function0<Unit>?, boolean4: Boolean?, function07: Function0<Unit>) {
    // Passes all sixteen arguments straight through in the same order. Both functions are
    // composable, so the panel composes as part of the caller. The nullable callbacks, item,
    // altChannel and boolean4 reach ChannelPanel unchanged, null included.
    ChannelPanelWrapper288(list, channel, function1, function0, function02, function03, item, boolean, boolean2, function04, function05, boolean3, altChannel, function06, boolean4, function07)
}

/**
 * This relay is not composable, so it can be called from event handlers outside composition. The
 * holders are passed as objects, so any write made by ChannelPlayerScreenLambda233 is seen by
 * everyone holding the same objects.
 */
fun ChannelPlayerScreenRelay233(state: androidx.compose.runtime.MutableState<Job?>, model: LiveTvModel, recovery: Recovery, state2: androidx.compose.runtime.MutableState<com.taldeno.gameday.data.LiveChannel?>, state3: androidx.compose.runtime.MutableState<com.taldeno.gameday.data.LiveChannel?>, state4: androidx.compose.runtime.MutableState<String>, state5: androidx.compose.runtime.MutableState<String>, state6: androidx.compose.runtime.MutableState<ProviderAnswer?>, state7: androidx.compose.runtime.MutableState<SlowCard?>, state8: androidx.compose.runtime.MutableLongState) {
    ChannelPlayerScreenLambda233(state, model, recovery, state2, state3, state4, state5, state6, state7, state8)
}

/**
 * Forwards nineteen arguments unchanged. state and state14 are both MutableState<Job?>, and
 * state15 and state16 are both MutableIntState, so swapping either pair still compiles. The order
 * must match ChannelPlayerScreenLambda199 exactly.
 */
fun ChannelPlayerScreenRelay199(shift: LiveShift, watch: RateWatch, state: androidx.compose.runtime.MutableState<Job?>, once: LowerOnce, state3: androidx.compose.runtime.MutableState<Programme?>, model: LiveTvModel, state5: androidx.compose.runtime.MutableState<Boolean>, state6: androidx.compose.runtime.MutableState<Long?>, recovery: Recovery, state8: androidx.compose.runtime.MutableState<com.taldeno.gameday.data.LiveChannel?>, state9: androidx.compose.runtime.MutableLongState, state10: androidx.compose.runtime.MutableState<Long>, state11: androidx.compose.runtime.MutableState<Key?>, player: ExoPlayer, connection: OneConnection, state14: androidx.compose.runtime.MutableState<Job?>, state15: androidx.compose.runtime.MutableIntState, state16: androidx.compose.runtime.MutableIntState, stall: Stall) {
    ChannelPlayerScreenLambda199(shift, watch, state, once, state3, model, state5, state6, recovery, state8, state9, state10, state11, player, connection, state14, state15, state16, stall)
}

/**
 * state3 is a read-only State<Job?>, so the callee can observe that job but not replace it through
 * this parameter, while state is writable. state5 and state7 share a type, as do several Boolean
 * holders, so their positions must stay matched to ChannelPlayerScreenLambda171. A null item is
 * forwarded as null.
 */
fun ChannelPlayerScreenRelay171(state: androidx.compose.runtime.MutableState<Job?>, state1: androidx.compose.runtime.MutableState<Boolean>, state3: androidx.compose.runtime.State<Job?>, model: LiveTvModel, recovery: Recovery, state4: androidx.compose.runtime.MutableState<Boolean>, state5: androidx.compose.runtime.MutableState<com.taldeno.gameday.player.Stream?>, state7: androidx.compose.runtime.MutableState<com.taldeno.gameday.player.Stream?>, state8: androidx.compose.runtime.MutableState<Boolean>, state10: androidx.compose.runtime.MutableState<Boolean>, state11: androidx.compose.runtime.MutableState<Peek?>, state12: androidx.compose.runtime.MutableLongState, state13: androidx.compose.runtime.MutableState<Key?>, item: HopperItem?, nudge: Nudge) {
    ChannelPlayerScreenLambda171(state, state1, state3, model, recovery, state4, state5, state7, state8, state10, state11, state12, state13, item, nudge)
}

/**
 * remote and item are non-null here. state5 is read-only, while state4 of the same Stream? type is
 * writable. state14 and state19 are both Job? holders whose order must match
 * ChannelPlayerScreenLambda246.
 */
fun ChannelPlayerScreenRelay246(remote: HopperRemote, item: HopperItem, function0: Function0<Unit>, state3: androidx.compose.runtime.MutableState<Peek?>, state4: androidx.compose.runtime.MutableState<com.taldeno.gameday.player.Stream?>, state5: androidx.compose.runtime.State<com.taldeno.gameday.player.Stream?>, state6: androidx.compose.runtime.MutableState<Boolean>, state8: androidx.compose.runtime.MutableState<Boolean>, model: LiveTvModel, recovery: Recovery, state10: androidx.compose.runtime.MutableState<Boolean>, state13: androidx.compose.runtime.MutableState<com.taldeno.gameday.data.LiveChannel?>, state14: androidx.compose.runtime.MutableState<Job?>, state15: androidx.compose.runtime.MutableState<String>, state16: androidx.compose.runtime.MutableState<Key?>, state18: androidx.compose.runtime.MutableLongState, state19: androidx.compose.runtime.MutableState<Job?>) {
    ChannelPlayerScreenLambda246(remote, item, function0, state3, state4, state5, state6, state8, model, recovery, state10, state13, state14, state15, state16, state18, state19)
}

// Re-invocations of the composables for recomposition.

@Composable
private fun ChannelPanelWrapper288(list: List<com.taldeno.gameday.data.LiveChannel>, channel: com.taldeno.gameday.data.LiveChannel, function1: Function1<com.taldeno.gameday.data.LiveChannel, Unit>, function0: Function0<Unit>, function02: Function0<Unit>, function03: Function0<Unit>, item: RestartItem?, boolean: Boolean, boolean2: Boolean, function04: Function0<Unit>?, function05: Function0<Unit>?, boolean3: Boolean, altChannel: LiveChannel?, function06: Function0<Unit>?, boolean4: Boolean?, function07: Function0<Unit>) {
    // A composable layer under ChannelPanelRelay that adds no modifier, key or remember, so the
    // panel sees exactly the relay's inputs.
    ChannelPanel(list, channel, function1, function0, function02, function03, item, boolean, boolean2, function04, function05, boolean3, altChannel, function06, boolean4, function07)
}

/**
 * Calls ChannelPlayerScreen with the list, start index, model, credentials, access objects,
 * optional restart option, callback, host and flag in the order received. startIndex is passed as
 * is, with no range check here.
 */
@Composable
private fun ChannelPlayerScreenWrapper248(list: List<com.taldeno.gameday.data.LiveChannel>, startIndex: Int, model: LiveTvModel, creds: Creds, catchUp: CatchUpAccess, streamUrls: StreamUrls, restartOption: RestartOption?, onRodeo: Function0<Unit>, hopperHost: HopperHost, nudges: Boolean) {
    ChannelPlayerScreen(list, startIndex, model, creds, catchUp, streamUrls, restartOption, onRodeo, hopperHost, nudges)
}

/**
 * Hands the channel, programme list, flags and modifier to InfoBar. nowMs is a Boolean here and is
 * forwarded untouched, as is the caller's modifier.
 */
@Composable
private fun InfoBarWrapper(channel: LiveChannel, now: List<Programme>, expanded: Boolean, viewSwitching: Boolean, nowMs: Boolean, restarting: Boolean, modifier: Modifier) {
    InfoBar(channel, now, expanded, viewSwitching, nowMs, restarting, modifier)
}

/**
 * target may be null and reaches NumberEntry as null; digits is forwarded even when empty.
 */
@Composable
private fun NumberEntryWrapper(digits: String, target: LiveChannel?, nowMs: Boolean, modifier: Modifier) {
    NumberEntry(digits, target, nowMs, modifier)
}

/**
 * peek is a non-null channel, peekNow and peekAccent are strings, and peekNext is a programme
 * list. All of them reach PeekCard unchanged, with modifier last.
 */
@Composable
private fun PeekCardWrapper(peek: com.taldeno.gameday.data.LiveChannel, peekNow: String, peekNext: List<Programme>, live: Boolean, peekAccent: String, modifier: Modifier) {
    PeekCard(peek, peekNow, peekNext, live, peekAccent, modifier)
}
