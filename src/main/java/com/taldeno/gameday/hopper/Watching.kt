/*
 * Lists GAME, CHANNEL and VOD; SlotKind has the first two but not VOD.
 */
package com.taldeno.gameday.hopper

enum class Watching { GAME, CHANNEL, VOD }
