package com.taldeno.gameday.timeshift

import android.os.StatFs
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException

internal object Disk {

    /**
     * The default allocator for [Ring]: reserves the space from start to end up front so a buffer
     * we claim to hold cannot disappear mid-game, and maps a full disk to [IOException].
     * Filesystems without fallocate fall back to a sparse setLength — the space check in
     * [BufferBudget] is all that guards those.
     */
    val fallocate = Ring.Allocator { file, start, end ->
        try {
            Os.posix_fallocate(file.fd, start, end - start)
        } catch (e: ErrnoException) {
            // Only ENOSPC is fatal; any other errno, such as EOPNOTSUPP, falls through to a sparse
            // setLength(end).
            if (e.errno == OsConstants.ENOSPC) {
                throw IOException("no room for the timeshift ring", e)
            }
            // setLength reserves no blocks, so a later write can still fail when the disk fills.
            file.setLength(end)
        }
    }

    /**
     * The free space on the file system that [dir] is on.
     *
     * Zero if the StatFs fails, so buffering won't start.
     */
    fun freeBytes(dir: File): Long =
        runCatching {
            // mkdirs must run first, because StatFs on a path that does not exist throws, and
            // runCatching would turn that into zero.
            dir.mkdirs()
            // availableBytes counts only space usable by this app, not blocks reserved for root.
            StatFs(dir.path).availableBytes
        }.getOrDefault(0)
}
