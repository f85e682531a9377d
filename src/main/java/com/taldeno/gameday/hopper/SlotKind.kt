/*
 * Tells game tiles from channel tiles; Slot.keyOf prefixes each id with "game:" or "channel:" by
 * it.
 */
package com.taldeno.gameday.hopper

import kotlinx.serialization.Serializable

@Serializable
enum class SlotKind { GAME, CHANNEL }
