package com.taldeno.gameday

import android.app.Application

import com.taldeno.gameday.data.SportsChannels
import com.taldeno.gameday.naming.NamingProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Regroup-only path. Reloads the saved channels for [profile] and, under
 * [AppViewModel.channelsLock], applies them and persists them on IO if the
 * profile is still the active one. Failures are swallowed.
 */
suspend fun setGroupsOnly(model: AppViewModel, profile: NamingProfile) {
    runCatching {
        // A null result means nothing is saved for this profile, so the current channels stay as
        // they are.
        val fresh = SportsChannels.fromSaved(model.getApplication<Application>().filesDir, profile)
            ?: return@runCatching
        // The lock keeps the profile check, the in-memory swap and the save as one step against
        // other channel writers.
        model.channelsLock.withLock {
            // Drop the result if the profile switched mid-flight.
            if (model.profiles.active.signature == profile.signature) {
                model.setChannels(fresh)
                // The save result is ignored, so a failed write leaves memory updated but the
                // cache stale.
                withContext(Dispatchers.IO) { saveGroupsOnly(model, fresh, profile) }
            }
        }
    }
}
