package com.taldeno.gameday.ui

// Ignores its argument and always returns null.
private object NullStringLambda : (String) -> Nothing? { override fun invoke(it: String): Nothing? = null }
