package com.taldeno.gameday

import java.time.Instant

/** Reads the snapshot off disk, nulled on read failure. */
internal fun loadSnapshot(model: AppViewModel): Pair<List<GameRow>, Instant>? =
    runCatching { HomeSnapshot.load(model.snapshotFile) }.getOrNull()
