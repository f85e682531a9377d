package com.taldeno.gameday

import android.app.Activity
import android.content.Context

/**
 * Signs out, then restarts the app from the hosting activity.
 */
internal suspend fun signOutAndRestart(vm: AppViewModel, context: Context) {
    // Sign-out finishes before the restart because restartApp follows a suspending call.
    vm.signOut()
    // Throws ClassCastException if the context is not an Activity.
    restartApp(context as Activity, "Signed out")
}
