// Stand-in for androidx.media3.common Format, TrackGroup, Tracks, TrackSelectionParameters and
// TrackSelectionOverride (media3-common): plain values with the members the project reads and the builders it calls.
package androidx.media3.common

class Format(
    val id: String? = null,
    val label: String? = null,
    val language: String? = null,
    val selectionFlags: Int = 0,
    val roleFlags: Int = 0,
    val bitrate: Int = NO_VALUE,
    val codecs: String? = null,
    val sampleMimeType: String? = null,
    val channelCount: Int = NO_VALUE,
) {
    class Builder {
        private var sampleMimeType: String? = null

        fun setSampleMimeType(sampleMimeType: String?) = apply { this.sampleMimeType = sampleMimeType }

        fun build() = Format(sampleMimeType = sampleMimeType)
    }

    companion object {
        const val NO_VALUE = -1
    }
}

/** Formats of one kind that the player may choose between; [type] follows the first format's MIME type. */
class TrackGroup(vararg formats: Format) {
    private val formats = formats.toList()
    val length: Int get() = formats.size
    val type: Int = MimeTypes.getTrackType(formats.firstOrNull()?.sampleMimeType)

    fun getFormat(index: Int): Format = formats[index]
}

class Tracks(val groups: List<Group>) {
    class Group(
        val mediaTrackGroup: TrackGroup,
        val isAdaptiveSupported: Boolean,
        private val trackSupport: IntArray,
        private val trackSelected: BooleanArray,
    ) {
        val length: Int get() = mediaTrackGroup.length
        val type: Int get() = mediaTrackGroup.type

        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.getFormat(trackIndex)

        fun isTrackSelected(trackIndex: Int): Boolean = trackSelected[trackIndex]

        /** Supported means the track's support level is FORMAT_HANDLED. */
        fun isTrackSupported(trackIndex: Int): Boolean = trackSupport[trackIndex] == FORMAT_HANDLED
    }

    companion object {
        const val FORMAT_HANDLED = 4
        val EMPTY = Tracks(emptyList())
    }
}

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndices: List<Int>) {
    constructor(mediaTrackGroup: TrackGroup, trackIndex: Int) : this(mediaTrackGroup, listOf(trackIndex))

    val type: Int get() = mediaTrackGroup.type
}

class TrackSelectionParameters private constructor(b: Builder) {
    val overrides: Map<TrackGroup, TrackSelectionOverride> = b.overrides.toMap()
    val disabledTrackTypes: Set<Int> = b.disabledTrackTypes.toSet()
    val preferredAudioLanguages: List<String> = b.preferredAudioLanguages
    val preferredTextLanguages: List<String> = b.preferredTextLanguages
    val preferredTextRoleFlags: Int = b.preferredTextRoleFlags
    val selectUndeterminedTextLanguage: Boolean = b.selectUndeterminedTextLanguage
    val ignoredTextSelectionFlags: Int = b.ignoredTextSelectionFlags

    fun buildUpon() = Builder(this)

    class Builder internal constructor(p: TrackSelectionParameters?) {
        internal val overrides = LinkedHashMap(p?.overrides.orEmpty())
        internal val disabledTrackTypes = HashSet(p?.disabledTrackTypes.orEmpty())
        internal var preferredAudioLanguages = p?.preferredAudioLanguages.orEmpty()
        internal var preferredTextLanguages = p?.preferredTextLanguages.orEmpty()
        internal var preferredTextRoleFlags = p?.preferredTextRoleFlags ?: 0
        internal var selectUndeterminedTextLanguage = p?.selectUndeterminedTextLanguage ?: false
        internal var ignoredTextSelectionFlags = p?.ignoredTextSelectionFlags ?: 0

        constructor() : this(null)

        fun clearOverrides() = apply { overrides.clear() }

        /** Replaces every override of the same track type with [override]. */
        fun setOverrideForType(override: TrackSelectionOverride) = apply {
            clearOverridesOfType(override.type)
            overrides[override.mediaTrackGroup] = override
        }

        fun clearOverridesOfType(trackType: Int) = apply { overrides.values.removeAll { it.type == trackType } }

        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean) = apply {
            if (disabled) disabledTrackTypes += trackType else disabledTrackTypes -= trackType
        }

        fun setPreferredAudioLanguage(language: String?) = apply { preferredAudioLanguages = listOfNotNull(language) }

        fun setPreferredTextLanguage(language: String?) = apply { preferredTextLanguages = listOfNotNull(language) }

        fun setPreferredTextLanguages(vararg languages: String) = apply { preferredTextLanguages = languages.toList() }

        fun setPreferredTextRoleFlags(flags: Int) = apply { preferredTextRoleFlags = flags }

        fun setSelectUndeterminedTextLanguage(select: Boolean) = apply { selectUndeterminedTextLanguage = select }

        fun setIgnoredTextSelectionFlags(flags: Int) = apply { ignoredTextSelectionFlags = flags }

        fun build() = TrackSelectionParameters(this)
    }

    companion object {
        val DEFAULT = Builder().build()
    }
}
