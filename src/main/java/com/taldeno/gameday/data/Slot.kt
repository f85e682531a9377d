package com.taldeno.gameday.data

/**
 * One picker entry: a slot and the copies that satisfy it.
 *
 * [primary] is what opens by default.
 */
class Slot(val key: SlotKey, val copies: List<VodCopy>) {
    /**
     * Throws when copies is empty, so every slot must hold at least one copy.
     */
    val primary: VodCopy get() = copies.first()
}
