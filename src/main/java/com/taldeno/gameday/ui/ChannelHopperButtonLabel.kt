package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

// Button label: the set's name, plus how many slots it holds when it is in [savedSets].
@Composable
internal fun RowScope.ChannelHopperButtonLabel(savedSets: Map<String, Int>, name: String) {
    val count = savedSets.get(name)
    var tail: String? = null
    if (count != null) {
        // Only a count of exactly 1 is singular; 0 gives "0 slots".
        val plural = if (count == 1) "" else "s"
        tail = "$name  ·  $count slot$plural"
    }
    // Names absent from savedSets show bare, with no count.
    val label = tail ?: name
    Text(label)
}
