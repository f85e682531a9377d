package com.taldeno.gameday.remote

// Splits multipart/form-data request bodies
object FormParts {
    private val CRLF = "\r\n".toByteArray(Charsets.ISO_8859_1)
    private val HEAD_END = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    private val BOUNDARY = Regex("""(?i)boundary=(?:"([^"]+)"|([^;\s]+))""")

    class Part(val field: String, val fileName: String?, val bytes: ByteArray)

    /**
     * True when the request carries a multipart/form-data body
     * @param [contentType] the request's Content-Type header
     * @return [Boolean]
     */
    fun isForm(contentType: String?): Boolean =
        contentType != null && contentType.trim().lowercase().startsWith("multipart/form-data")

    /**
     * Splits a multipart/form-data body into its named parts. Null when the boundary is
     * missing or the body is malformed
     * @param [contentType] the request's Content-Type header
     * @param [body] the raw request body
     * @return List<Part>
     */
    fun parse(contentType: String?, body: ByteArray): List<Part>? {
        if (!isForm(contentType)) return null
        // The regex takes the quoted form in group 1 or the bare form in group 2; the header is
        // proven non-null by isForm above.
        val m = BOUNDARY.find(contentType!!) ?: return null
        val boundary = m.groupValues[1].ifEmpty { m.groupValues[2] }
        // A boundary of 1 to 70 characters is accepted; anything else is refused before any
        // scanning.
        if (boundary.isEmpty() || boundary.length > 70) return null
        val delim = ("--$boundary").toByteArray(Charsets.ISO_8859_1)
        // Every boundary after the first is preceded by CRLF, so a part body ends just before this
        // sequence and keeps its own trailing bytes.
        val between = ("\r\n--$boundary").toByteArray(Charsets.ISO_8859_1)
        // Any preamble before the first delimiter is skipped.
        var at = indexOf(body, delim, 0) ?: return null
        at += delim.size
        val parts = mutableListOf<Part>()
        while (true) {
            // A "--" right after the boundary is the end marker; anything else but "\r\n" is a malformed shape
            if (at + 1 < body.size && body[at] == '-'.code.toByte() && body[at + 1] == '-'.code.toByte()) break
            if (!startsWith(body, at, CRLF)) return null
            val headStart = at + CRLF.size
            val headEnd = indexOf(body, HEAD_END, headStart) ?: return null
            // Part headers longer than 4096 bytes count as malformed
            if (headEnd - headStart > 4096) return null
            val headText = String(body, headStart, headEnd - headStart, Charsets.UTF_8)
            val bodyStart = headEnd + HEAD_END.size
            // A part with no following delimiter leaves the body unterminated, so the whole parse
            // fails rather than returning a partial list.
            val bodyEnd = indexOf(body, between, bodyStart) ?: return null
            val disposition = headText.split("\r\n")
                .firstOrNull { it.lowercase().startsWith("content-disposition:") } ?: return null
            // A part without a name parameter fails the whole body, not just that part.
            val field = param(disposition, "name") ?: return null
            parts += Part(field, param(disposition, "filename"), body.copyOfRange(bodyStart, bodyEnd))
            // The check runs after adding, so a body with 501 parts is refused after 500 are
            // copied.
            if (parts.size > MAX_PARTS) return null
            at = bodyEnd + between.size
        }
        return parts
    }

    // A disposition parameter out of a Content-Disposition header, quoted or bare
    private fun param(line: String, name: String): String? {
        // The leading start or separator keeps "name" from matching inside "filename".
        val m = Regex("""(?i)(?:^|[;\s])$name=(?:"((?:[^"\\]|\\.)*)"|([^;\s]*))""").find(line) ?: return null
        // Unescapes quotes and strips encoded line breaks from the value
        return m.groupValues[1].ifEmpty { m.groupValues[2] }
            .replace("\\\"", "\"").replace("%22", "\"")
            .replace("%0D", "").replace("%0A", "")
    }

    private fun startsWith(a: ByteArray, at: Int, b: ByteArray): Boolean {
        if (at + b.size > a.size) return false
        for (i in b.indices) if (a[at + i] != b[i]) return false
        return true
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int? {
        // The pattern must be non-empty; both callers pass fixed delimiters.
        val first = b[0]
        var i = from
        while (i + b.size <= a.size) {
            if (a[i] == first && startsWith(a, i, b)) return i
            i++
        }
        return null
    }

    /** The most parts the parser takes off one body. */
    const val MAX_PARTS = 500
}
