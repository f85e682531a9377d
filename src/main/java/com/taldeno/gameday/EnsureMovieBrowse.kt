/*
 * Calling run makes the view model's vod ensure its browse for VodKind.MOVIE.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodKind

internal class EnsureMovieBrowse(private val vm: AppViewModel) {

    fun run() {
        vm.vod.ensureBrowse(VodKind.MOVIE)
    }

}
