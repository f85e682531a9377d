package com.taldeno.gameday.tracks.own

import kotlin.text.Regex

/**
 * Tira de um nome de ficheiro de subtítulo/vídeo o número de episódio, e do
 * nome de uma pasta a temporada.
 *
 * O que segue é orientação, não veredito: as regras são tentadas por ordem e
 * vence a primeira que encontra.
 */
object SubNames {

    /**
     * Separador entre as partes do nome.
     */
    private const val SEP = "[ ._-]"

    /**
     * S02E07, s2e7, 03x04. A forma mais forte: temporada e episódio juntos.
     * 's02.e07.x264.mkv' dá 2/7. 's02.1080p.mkv' e 's2019.mkv' ficam sem.
     */

    private val SXE =
        Regex("""(?i)(?<![a-z0-9])s(\d{1,2})$SEP?e(\d{1,3})((?:$SEP?e\d{1,3}|-\d{1,3}(?![0-9p]))*)(?![0-9])""")
    /**
     * The digit limits and lookarounds keep a resolution such as '1920x1080' from reading as
     * season and episode.
     */
    private val CROSS = Regex("""(?i)(?<![a-z0-9])(\d{1,2})x(\d{1,3})(?![0-9a-z])""")

    /**
     * Temporada e episódio por extenso: 'season.12.episode.08.mkv'.
     */
    private val WORDS = Regex("""(?i)season$SEP*(\d{1,2})\W{0,4}?$SEP*(?:episode|ep)$SEP*\.?$SEP*(\d{1,3})(?![0-9])""")

    /**
     * Só o episódio anunciado: 'episode 7', 'ep.07', 'e07'.
     */
    private val EPISODE = Regex("""(?i)(?<![a-z0-9])(?:episode|ep|e)$SEP*\.?$SEP*(\d{1,3})(?![0-9])""")

    /**
     * O nome que não anuncia: o número abre o nome. '008.mkv'.
     */
    private val BARE = Regex("""^(\d{1,3})(?:$SEP|$)""")

    /**
     * Número entre traços: 'Nome da Série - 08 - Título.mkv'.
     */
    private val DASHED = Regex(""" - (\d{1,3})(?: - |\.|$)""")

    /**
     * Um episódio com seu número e, quando houver, com a sua temporada.
     *
     * @property season a temporada em que o ficheiro se anunciou, se anunciou;
     * @property episode o episódio, do jeito em que o nome o trouxe;
     * @property more se o nome traz mais episódios além deste (p. ex. 'S01E01E02').
     */
    data class Says(
        val season: Int?,
        val episode: Int,
        val more: Boolean = false,
    )

    /**
     * O episódio que este nome anuncia, em algum dos jeitos em que eles vêm.
     *
     * @param fileName o nome do ficheiro, com ou sem extensão, com pasta ou sem;
     * @return `null` quando o nome não anuncia episódio nenhum.
     */
    fun episode(fileName: String): Says? {
        // Everything after the last dot is dropped even when there is no extension, so a name like
        // 's02.e07' arrives here as 's02'.
        val base = fileName.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
        val clean = base.replace('_', ' ')
        // Order matters because the first rule that matches wins. Combined forms come before
        // EPISODE, which would otherwise take the 'e07' out of 'S02E07' and lose the season.
        SXE.find(clean)?.let { match ->
            val (season, episode, tail) = match.destructured
            // The tail is non-empty only for a second 'E' number or a '-NN' range. For
            // 'S01E01-1080p' the '-1080' is refused, so more stays false.
            return Says(season.toInt(), episode.toInt(), more = tail.isNotEmpty())
        }
        CROSS.find(clean)?.let { match ->
            val (season, episode) = match.destructured
            return Says(season.toInt(), episode.toInt())
        }
        WORDS.find(clean)?.let { match ->
            val (season, episode) = match.destructured
            return Says(season.toInt(), episode.toInt())
        }
        EPISODE.find(clean)?.let { match ->
            return Says(null, match.groupValues[1].toInt())
        }
        // BARE is anchored at the start, so it only sees a number that opens the name. It runs
        // after every announced form.
        BARE.find(base)?.let { match ->
            return Says(null, match.groupValues[1].toInt())
        }
        DASHED.find(clean)?.let { match ->
            return Says(null, match.groupValues[1].toInt())
        }
        return null
    }

    /**
     * As duas marcações de temporada que o nome de uma pasta sabe ter.
     */
    private val SEASON_WORD = Regex("""(?i)(?<![a-z])(?:season|series)$SEP*(\d{1,2})(?![0-9])""")
    /**
     * The lookahead refuses 'S02E07' and 'S02.E07', so an episode name is never read as a season
     * folder.
     */
    private val SEASON_TAG = Regex("""(?i)(?<![a-z0-9])s(\d{1,2})(?![0-9]|$SEP?e\d)""")

    /**
     * A temporada que a pasta anuncia, quando anuncia.
     *
     * 'S02' sozinho conta; 'S02E07' não, porque aí o nome é de um episódio.
     */

    fun season(folder: String): Int? {
        val clean = folder.replace('_', ' ')
        // A 'season'/'series' word is tried before the 'S02' tag.
        SEASON_WORD.find(clean)?.let { return it.groupValues[1].toInt() }
        SEASON_TAG.find(clean)?.let { return it.groupValues[1].toInt() }
        return null
    }

    /**
     * A temporada de uma arvore de pastas: a mais funda que a anuncia.
     */
    fun season(folders: List<String>): Int? = folders.asReversed().firstNotNullOfOrNull(::season)
}
