package com.taldeno.gameday

import android.os.SystemClock

import com.taldeno.gameday.diag.YagiLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Hydrates [AppViewModel._state] from the last on-disk snapshot when no
 * rows are shown yet, logging how long the load took. */
suspend fun startLoadingLog(model: AppViewModel) {
    // Uptime is monotonic, so the measured duration is unaffected by wall-clock changes.
    val snapStart = SystemClock.uptimeMillis()
    val snap = withContext(Dispatchers.IO) { loadSnapshot(model) }
    YagiLog.i("YagiPerf", "snapshot load: ${SystemClock.uptimeMillis() - snapStart} ms")
    // Rows already present are newer than the snapshot, so it only fills an empty list.
    if (snap != null && model._state.value.rows.isEmpty()) {
        model._state.update { it.copy(rows = snap.first, updatedAt = snap.second, fromSnapshot = true) }
        model.logFirstRows("snapshot")
    }
}
