/*
 * Parses a phone form's JSON body into a typed input for the form it came from, returning null for
 * anything malformed. The body must be a JSON object whose `kind` matches the form, and every
 * required field must be a string within the length limits.
 */
package com.taldeno.gameday.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/** Reads a phone form's JSON body into the input its `kind` names, or null when it doesn't fit the form. */
object PhonePayload {

    private val json = Json { isLenient = false }

    fun parse(form: PhoneForm, body: String): PhoneInput? {
        // A body that is not valid JSON, or whose root is not an object, is caught here and yields
        // null instead of throwing.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        val kind = root.text("kind") ?: return null
        return when (form) {
            PhoneForm.SIGN_IN -> when (kind) {
                "login" -> {
                    val server = root.text("server")?.trim() ?: return null
                    val username = root.text("username")?.trim() ?: return null
                    // The password is not trimmed, so surrounding spaces are kept.
                    val password = root.text("password") ?: return null
                    PhoneInput.Login(server, username, password).takeIf {
                        server.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()
                    }
                }

                "playlist" -> root.text("link")?.trim()?.takeIf { it.isNotEmpty() }?.let { PhoneInput.Playlist(it) }

                else -> null
            }

            PhoneForm.LICENCE -> if (kind == "licence") {
                root.text("key")?.trim()?.takeIf { it.isNotEmpty() }?.let { PhoneInput.Licence(it) }
            } else null

            PhoneForm.SEARCH -> {
                if (kind != "search") return null
                val query = root.text("query") ?: return null
                // The query is not trimmed and may be empty, so a cleared search box still parses.
                if (query.length > MAX_QUERY) return null
                // A missing or non-boolean `submit` counts as false.
                val submit = (root["submit"] as? JsonPrimitive)?.booleanOrNull ?: false
                PhoneInput.Search(query, submit)
            }

            PhoneForm.NAME -> if (kind == "name") {
                // A name of only spaces trims to empty and is rejected, as is one longer than 40
                // characters.
                root.text("name")?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_NAME }?.let { PhoneInput.Name(it) }
            } else null
        }
    }

    /** A string, or no field at all — a number where a name belongs is a broken form. */
    private fun JsonObject.text(name: String): String? {
        val primitive = get(name) as? JsonPrimitive ?: return null
        if (!primitive.isString) return null
        // A 2,001-character string reads as missing, so a required field that long rejects the
        // whole form.
        return primitive.content.takeIf { it.length <= MAX_FIELD }
    }

    const val MAX_NAME = 40
    const val MAX_QUERY = 100

    /** Longest string any field may carry. */
    const val MAX_FIELD = 2_000
}
