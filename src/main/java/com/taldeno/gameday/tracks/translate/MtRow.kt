package com.taldeno.gameday.tracks.translate

/**
 * What the Settings Translation row shows for one language: the status line,
 * the action OK takes, and whether the status is a problem.
 */
data class MtRow(
    val status: String,
    val action: Action,
    val problem: Boolean = false,
) {
    enum class Action { DOWNLOAD, UPDATE, STOP, REMOVE, CONFIRM_REMOVE, NONE }

    companion object {
        /**
         * @param free how many bytes the device has left, or null when not known.
         */
        fun of(
            lang: MtLanguage,
            installed: MtModel?,
            download: MtDownload?,
            free: Long?,
            confirming: Boolean,
        ): MtRow {
            // Sizes shown here are for the offered model, not the installed one.
            val size = megabytes(lang.model.bytes)
            return when {
                // Running is checked first so OK always stops a download, even one updating an
                // installed model. Total is held at 1 or more so a zero total cannot divide by
                // zero.
                download is MtDownload.Running ->
                    MtRow("Downloading…  ${download.done * 100 / download.total.coerceAtLeast(1)}%  " +
                        "·  OK stops", Action.STOP)
                // The second OK press only removes when something is installed; otherwise
                // confirming is ignored.
                installed != null && confirming ->
                    MtRow("OK again to remove it", Action.CONFIRM_REMOVE)
                // An update that will not fit still lets the installed model be removed. Unknown
                // free space never blocks the update.
                installed != null && !lang.model.sameFilesAs(installed) &&
                    free != null && !MtStorage.fits(free, lang.model.bytes) ->
                    MtRow("On this TV  ·  an update needs more room", Action.REMOVE)
                installed != null && !lang.model.sameFilesAs(installed) ->
                    MtRow("On this TV  ·  OK updates it ($size)", Action.UPDATE)
                installed != null ->
                    MtRow("On this TV  ·  ${megabytes(installed.bytes)}", Action.REMOVE)
                // A failed download shows only while nothing is installed, since installed cases
                // return earlier.
                download is MtDownload.Failed ->
                    MtRow("Didn't finish: ${download.reason}  ·  OK tries again",
                        Action.DOWNLOAD, problem = true)
                // Only a language that is not on the TV yet gets here.
                free != null && !MtStorage.fits(free, lang.model.bytes) ->
                    MtRow("$size  ·  not enough room (keeps ${megabytes(200_000_000L)} free)",
                        Action.NONE, problem = true)
                else -> MtRow("Download  ·  $size", Action.DOWNLOAD)
            }
        }
    }
}
