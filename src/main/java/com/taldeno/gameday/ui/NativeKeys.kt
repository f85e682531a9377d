package com.taldeno.gameday.ui

import androidx.compose.ui.input.key.KeyEvent

/**
 * The Android key event behind a Compose key event: on Android it is [KeyEvent.nativeKeyEvent] itself; a host that
 * wraps it in an event of its own keeps it under getNativeEvent().
 */
internal val KeyEvent.androidEvent: android.view.KeyEvent?
    get() = nativeKeyEvent as? android.view.KeyEvent
        ?: runCatching { nativeKeyEvent.javaClass.getMethod("getNativeEvent").invoke(nativeKeyEvent) }.getOrNull() as? android.view.KeyEvent
