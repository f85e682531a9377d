// Stand-in for androidx.media3.common.C and MimeTypes (media3-common): the constants the project uses.
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1
    const val RESULT_END_OF_INPUT = -1
    const val DATA_TYPE_MEDIA = 1

    const val TRACK_TYPE_UNKNOWN = -1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3

    const val SELECTION_FLAG_DEFAULT = 1
    const val SELECTION_FLAG_FORCED = 2

    const val ROLE_FLAG_COMMENTARY = 8
    const val ROLE_FLAG_DESCRIBES_VIDEO = 512
    const val ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND = 1024
}

object MimeTypes {
    const val APPLICATION_MEDIA3_CUES = "application/x-media3-cues"
    const val APPLICATION_CEA608 = "application/cea-608"
    const val APPLICATION_CEA708 = "application/cea-708"
    const val APPLICATION_MP4CEA608 = "application/x-mp4-cea-608"

    /** The track type of a sample MIME type: video/ and audio/ by their prefix, text/ and application/ as text. */
    fun getTrackType(mimeType: String?): Int = when (mimeType?.substringBefore('/')) {
        null -> C.TRACK_TYPE_UNKNOWN
        "video" -> C.TRACK_TYPE_VIDEO
        "audio" -> C.TRACK_TYPE_AUDIO
        "text", "application" -> C.TRACK_TYPE_TEXT
        else -> C.TRACK_TYPE_UNKNOWN
    }
}
