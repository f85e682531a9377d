package com.taldeno.gameday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process

/**
 * Restarts the app: kills the old process, opens MainActivity in a fresh task
 * carrying the restart note and profile time, then exits this process.
 */
class RestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Close the old process before creating its replacement.
        val oldPid = intent.getIntExtra("restart_pid", 0)
        // The pid must be positive and not this process's own, or the call would kill the activity
        // running this code.
        if (oldPid > 0 && oldPid != Process.myPid()) Process.killProcess(oldPid)
        // Clearing the task leaves no stale activity from the old process; a missing profile time
        // is passed on as 0.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("restart_note", intent.getStringExtra("restart_note"))
            .putExtra("restart_profile_at", intent.getLongExtra("restart_profile_at", 0L)))
        finish()
        // Exiting makes the new MainActivity start in a fresh process, not in this one.
        Runtime.getRuntime().exit(0)
    }
}
