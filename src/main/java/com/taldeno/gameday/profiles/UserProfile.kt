/*
 * Serializable profile record with id, name and an avatar defaulting to zero.
 */
package com.taldeno.gameday.profiles

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(val id: Int, val name: String, val avatar: Int = 0)
