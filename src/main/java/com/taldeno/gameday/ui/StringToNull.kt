package com.taldeno.gameday.ui

// Ignores its argument and always returns null.
private object StringToNull : (String) -> Nothing? { override fun invoke(it: String): Nothing? = null }
