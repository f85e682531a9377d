package com.taldeno.gameday.remote

// One tile on the coming-up shelf; plain data with no Android in it
/**
 * @property [wall] palette slot of the tile
 * @property [name] header text
 * @property [whenText] top-right line saying when it airs
 * @property [state] status colour name
 */
class ComingWall(
    val wall: String,
    val name: String,
    val whenText: String,
    val state: String,
    val live: Boolean,
)
