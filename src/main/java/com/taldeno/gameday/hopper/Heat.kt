/*
 * Kinds of game excitement, each with a fixed integer weight.
 */
package com.taldeno.gameday.hopper

enum class Heat(val weight: Int) {
	RED_ZONE(5),
	OT(4),
	FINAL_TWO(3),
	/**
	 * Same weight as FINAL_TWO, so weight alone cannot tell them apart.
	 */
	CLOSE(3),
	UPSET(2),
}
