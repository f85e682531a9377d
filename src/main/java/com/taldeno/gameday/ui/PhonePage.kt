package com.taldeno.gameday.ui

import android.content.Context
import com.taldeno.gameday.remote.PhoneForm

/**
 * Renders the phone page for a form by splicing the form's markup into the
 * shell at assets/phone/keyboard.html.
 */
internal object PhonePage {

    /** The shell, read once and then reused. */
    @Volatile private var template: String? = null

    fun forForm(context: Context, form: PhoneForm): String {
        // A race between threads can read the asset twice, and either copy is kept.
        val template = PhonePage.template ?: context.assets.open("phone/keyboard.html")
            .bufferedReader().use { it.readText() }
            .also { PhonePage.template = it }

        // Replaces every occurrence of the marker, not just the first.
        return template.replace("__FORM__", form.page)
    }
}
