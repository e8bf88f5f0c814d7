/*
 * Prepares text for the platform text-to-speech engine and picks replacement engines.
 * sanitizeForTts removes characters that would be read aloud badly: it turns line breaks,
 * semicolons and brackets into Chinese punctuation and keeps only CJK, ASCII letters and digits
 * and a small set of punctuation. splitIntoChunks then cuts the cleaned text into pieces of at
 * most maxChunkLength characters, breaking at punctuation where it can. rankFallbackEngines orders
 * the installed engine package names by a fixed keyword priority list.
 */
package com.lanrarex.child

object TtsTextHelper {
    private val PREFERRED_CHINESE_ENGINE_KEYWORDS = listOf(
        "iflytek",
        "xiaomi",
        "mibrain",
        "miui",
        "huawei",
        "hiai",
        "honor",
        "baidu",
        "duer",
        "heytap",
        "coloros",
        "oppo",
        "vivo",
        "samsung",
        "google",
    )

    fun rankFallbackEngines(
        installedEnginePackages: List<String>,
        excludedPackages: Set<String>,
    ): List<String> {
        // Each package's rank is the index of the first keyword it contains, and packages with no
        // keyword rank after all others. sortedBy is stable, so equal ranks keep their install
        // order. Example: a package matching the third keyword gets rank 2, and one matching none
        // gets 15.
        return installedEnginePackages
            .distinct()
            .filter { it.isNotBlank() && it !in excludedPackages }
            .sortedBy { pkg ->
                val lowered = pkg.lowercase()
                PREFERRED_CHINESE_ENGINE_KEYWORDS.indexOfFirst { lowered.contains(it) }.let { if (it < 0) PREFERRED_CHINESE_ENGINE_KEYWORDS.size else it }
            }
    }

    fun sanitizeForTts(raw: String): String {
        if (raw.isBlank()) return ""
        // Windows line breaks are normalised before the loop so each turns into a single '。', and
        // the temperature signs are spelled out first because the filter below would drop them.
        val normalizedLineBreak =
            raw.replace("\r\n", "\n")
                .replace("℃", "摄氏度")
                .replace("℉", "华氏度")
                .replace("**", "")
                .replace("__", "")
                .replace("`", "")
        val sb = StringBuilder(normalizedLineBreak.length)
        var i = 0
        while (i < normalizedLineBreak.length) {
            // Walking by code point instead of by char keeps surrogate pairs such as emoji
            // together, so they are dropped whole.
            val cp = normalizedLineBreak.codePointAt(i)
            val cpLen = Character.charCount(cp)
            i += cpLen

            val isAllowed =
                (cp in 0x4E00..0x9FFF) || // CJK
                    (cp in 0x3400..0x4DBF) || // CJK ext-A
                    (cp in 0x61..0x7A) || // a-z
                    (cp in 0x41..0x5A) || // A-Z
                    (cp in 0x30..0x39) || // 0-9
                    cp == 0x20 || // space
                    cp == 0xFF0C || // ，
                    cp == 0x3002 || // 。
                    cp == 0xFF01 || // ！
                    cp == 0xFF1F || // ？
                    cp == 0x3001 || // 、
                    cp == 0xFF1A || // ：
                    cp == 0x7E || // ~
                    cp == 0x2C || // ,
                    cp == 0x2E || // .
                    cp == 0x21 || // !
                    cp == 0x3F || // ?
                    cp == 0x3A || // :
                    cp == 0x2D || // -
                    cp == 0x25 || // %
                    cp == 0x2F // /

            when {
                // Line feeds and both kinds of semicolon become a full stop; the bracket and quote
                // marks below become a comma, so the speech pauses there instead of losing the
                // break.
                cp == 0x0A || cp == 0x3B || cp == 0xFF1B -> sb.append('。')
                cp == 0x5B || cp == 0x5D -> sb.append('，')
                cp == 0x28 || cp == 0x29 || cp == 0xFF08 || cp == 0xFF09 || cp == 0x201C || cp == 0x201D || cp == 0x300A || cp == 0x300B || cp == 0x300C || cp == 0x300D || cp == 0x300E || cp == 0x300F || cp == 0x3010 || cp == 0x3011 -> sb.append('，')
                isAllowed -> sb.appendCodePoint(cp)
                else -> Unit
            }
        }
        // Runs of whitespace shrink to one space, and a run of the same punctuation mark shrinks
        // to one, e.g. "a\n\nb" gives "a。。b" and then "a。b". Mixed runs like "，。" stay. Leading
        // punctuation is then removed so speech does not start on a pause.
        return sb.toString()
            .replace("\\s+".toRegex(), " ")
            .replace("([，。！？,!?])\\1+".toRegex(), "$1")
            .replace("^[，。！？,!?:：、 ]+".toRegex(), "")
            .trim()
    }

    fun splitIntoChunks(
        cleanText: String,
        maxChunkLength: Int = 120,
    ): List<String> {
        val trimmed = cleanText.trim()
        // Text with no letter or digit (CJK counts as letters) gives no chunks at all, so pure
        // punctuation is never sent to the engine.
        if (trimmed.isEmpty() || !containsSpeakableChar(trimmed)) return emptyList()
        if (trimmed.length <= maxChunkLength) return listOf(trimmed)

        val chunks = mutableListOf<String>()
        var start = 0
        while (start < trimmed.length) {
            val remaining = trimmed.length - start
            if (remaining <= maxChunkLength) {
                val tail = trimmed.substring(start).trim()
                if (tail.isNotEmpty() && containsSpeakableChar(tail)) chunks += tail
                break
            }

            var end = (start + maxChunkLength).coerceAtMost(trimmed.length)
            // Break points are searched only in the last two thirds of the window. With 120 this
            // is indices start+40..start+119, so each chunk is at least about 40 chars and the
            // loop always moves forward.
            val minBreak = start + (maxChunkLength / 3).coerceAtLeast(1)
            var preferred = -1

            // Prefer sentence-ending punctuation.
            for (idx in (end - 1) downTo minBreak) {
                val ch = trimmed[idx]
                if (ch == '。' || ch == '！' || ch == '？' || ch == '!' || ch == '?') {
                    // The cut goes just after the mark, so the chunk ends with its punctuation.
                    // Example: a '。' at index 90 with start 0 gives the chunk [0, 91).
                    preferred = idx + 1
                    break
                }
            }

            // Fallback: soft punctuation close to boundary.
            if (preferred <= start) {
                for (idx in (end - 1) downTo (start + (maxChunkLength / 3).coerceAtLeast(1))) {
                    val ch = trimmed[idx]
                    if (ch == '，' || ch == ',' || ch == '：' || ch == ':' || ch == ' ') {
                        preferred = idx + 1
                        break
                    }
                }
            }

            // If neither search finds a mark, end stays at start + maxChunkLength and the text is
            // cut hard at that length.
            if (preferred > start) end = preferred
            val part = trimmed.substring(start, end).trim()
            // Pieces with nothing speakable, such as a lone "。", are dropped, but start still
            // moves past them.
            if (part.isNotEmpty() && containsSpeakableChar(part)) {
                chunks += part
            }
            start = end
        }
        return chunks
    }

    private fun containsSpeakableChar(text: String): Boolean = text.any { it.isLetterOrDigit() }
}
