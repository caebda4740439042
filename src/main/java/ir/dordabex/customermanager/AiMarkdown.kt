package ir.dordabex.customermanager

/**
 * Parses assistant markdown (headings, lists, **bold**, *italic*, `code`,
 * fenced blocks, `>` quotes, `|` tables) into plain text plus
 * {start,end,style} spans, so the caller can apply native styling.
 * Pure string logic, no Android types.
 */
object AiMarkdown {

    enum class Style { BOLD, ITALIC, CODE, HEADING, QUOTE }

    /** A styled range [start,end) in the stripped [text]. */
    data class Span(val style: Style, val start: Int, val end: Int, val level: Int = 0)

    /**
     * Cleaned text (markup removed) with blank lines collapsed and whitespace
     * trimmed, plus spans remapped to that text.
     */
    data class Result(val text: String, val spans: List<Span>)

    fun parse(raw: String): Result {
        val src = unescapeEntities(raw.replace("\r\n", "\n").replace('\r', '\n'))
        val out = StringBuilder()
        val spans = mutableListOf<Span>()
        val lines = src.split('\n')

        var i = 0
        var firstEntry = true              // first printed item (no leading \n)
        // Separates printed blocks with a single "\n"; nothing goes before the first one.
        fun newLine() { if (!firstEntry) out.append('\n'); firstEntry = false }
        var inFence = false
        var fenceStart = 0
        while (i < lines.size) {
            val line = lines[i]
            val t = line.trim()

            // ``` fenced code block
            if (t.startsWith("```")) {
                if (!inFence) { inFence = true; fenceStart = -1 } else {
                    if (fenceStart >= 0 && out.length > fenceStart) {
                        spans += Span(Style.CODE, fenceStart, out.length)
                    }
                    inFence = false
                }
                i++; continue
            }
            if (inFence) {
                newLine()
                if (fenceStart < 0) fenceStart = out.length
                out.append(line)
                i++; continue
            }

            // Separator line
            if (t.matches(Regex(""))) {
                newLine(); out.append("──────────"); i++; continue
            }

            // Markdown table → plain text rows with a bold header row.
            if (isTableRow(t) && i + 1 < lines.size && isTableSeparator(lines[i + 1].trim())) {
                var first = true
                while (i < lines.size && isTableRow(lines[i].trim())) {
                    if (!isTableSeparator(lines[i].trim())) {
                        val cells = splitRow(lines[i].trim())
                        newLine()
                        val s = out.length
                        out.append(renderInlineInto(cells.joinToString("  |  "), spans, out.length))
                        if (first) spans += Span(Style.BOLD, s, out.length)
                        first = false
                    }
                    i++
                }
                continue
            }

            // Heading
            val heading = Regex("").matchEntire(t)
            if (heading != null) {
                newLine()
                val level = heading.groupValues[1].length.coerceAtMost(3)
                val s = out.length
                out.append(renderInlineInto(heading.groupValues[2].trimEnd('#').trim(), spans, out.length))
                spans += Span(Style.HEADING, s, out.length, level)
                i++; continue
            }

            // Blockquote
            if (t.startsWith(">")) {
                newLine()
                val s = out.length
                out.append(renderInlineInto(t.removePrefix(">").trim(), spans, out.length))
                spans += Span(Style.QUOTE, s, out.length)
                i++; continue
            }

            // Unordered item
            val bullet = Regex("").matchEntire(line)
            if (bullet != null) {
                newLine()
                val nested = bullet.groupValues[1].length >= 2
                out.append(if (nested) "    " else "")
                out.append("")
                out.append(renderInlineInto(bullet.groupValues[2], spans, out.length))
                i++; continue
            }

            // Ordered item
            val ordered = Regex("").matchEntire(line)
            if (ordered != null) {
                newLine()
                val nested = ordered.groupValues[1].length >= 2
                out.append(if (nested) "    " else ""); out.append(ordered.groupValues[2]); out.append(". ")
                out.append(renderInlineInto(ordered.groupValues[3], spans, out.length))
                i++; continue
            }

            // Plain line
            newLine()
            out.append(renderInlineInto(line.trimEnd(), spans, out.length))
            i++
        }
        if (inFence && fenceStart >= 0 && out.length > fenceStart) {
            spans += Span(Style.CODE, fenceStart, out.length)
        }
        return collapseBlankLines(out.toString(), spans)
    }

    /** Returns [text] with inline markdown stripped, recording spans shifted by [offset]. */
    private fun renderInlineInto(text: String, spans: MutableList<Span>, offset: Int): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            // `code`
            if (text[i] == '`') {
                val end = text.indexOf('`', i + 1)
                if (end > i + 1) {
                    val s = offset + out.length
                    out.append(text, i + 1, end)
                    spans += Span(Style.CODE, s, offset + out.length)
                    i = end + 1; continue
                }
            }
            // **bold** or __bold__ (checked before italic so ** isn't eaten by *)
            if (text.startsWith("**", i) || text.startsWith("__", i)) {
                val delim = text.substring(i, i + 2)
                val end = text.indexOf(delim, i + 2)
                if (end > i + 2 && !text[i + 2].isWhitespace()) {
                    val s = offset + out.length
                    out.append(renderInlineInto(text.substring(i + 2, end), spans, offset + out.length))
                    spans += Span(Style.BOLD, s, offset + out.length)
                    i = end + 2; continue
                }
            }
            // *italic* (single asterisk)
            if (text[i] == '*' && i + 1 < text.length && !text[i + 1].isWhitespace() && text[i + 1] != '*') {
                val end = findClosingSingle(text, '*', i + 1)
                if (end > i + 1) {
                    val s = offset + out.length
                    out.append(renderInlineInto(text.substring(i + 1, end), spans, offset + out.length))
                    spans += Span(Style.ITALIC, s, offset + out.length)
                    i = end + 1; continue
                }
            }
            // _italic_ (only at a word boundary so snake_case is left alone)
            if (text[i] == '_' && (i == 0 || !text[i - 1].isLetterOrDigit()) &&
                i + 1 < text.length && !text[i + 1].isWhitespace() && text[i + 1] != '_'
            ) {
                val end = findClosingSingle(text, '_', i + 1)
                if (end > i + 1 && (end + 1 >= text.length || !text[end + 1].isLetterOrDigit())) {
                    val s = offset + out.length
                    out.append(renderInlineInto(text.substring(i + 1, end), spans, offset + out.length))
                    spans += Span(Style.ITALIC, s, offset + out.length)
                    i = end + 1; continue
                }
            }
            out.append(text[i]); i++
        }
        return out.toString()
    }

    /** Index of the next [mark] not doubled and not preceded by whitespace, searching from [from]. */
    private fun findClosingSingle(text: String, mark: Char, from: Int): Int {
        var k = from
        while (k < text.length) {
            if (text[k] == mark && k > from && !text[k - 1].isWhitespace()) {
                // skip if it's actually a doubled delimiter
                if (k + 1 < text.length && text[k + 1] == mark) { k++; continue }
                return k
            }
            k++
        }
        return -1
    }

    private fun isTableRow(t: String) = t.contains('|') && t.count { it == '|' } >= 1 && !t.startsWith("```")
    private fun isTableSeparator(t: String) =
        t.contains('-') && t.matches(Regex(""))

    private fun splitRow(t: String): List<String> =
        t.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

    /** Replace common HTML entities with their literal characters. */
    fun unescapeEntities(s: String): String = s
        .replace(Regex(""), "\n")
        .replace("", " ")
        .replace("", "<")
        .replace("", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("", "&")

    /**
     * Collapse any run of blank lines to a single one, trim leading/trailing
     * whitespace, and remap span offsets accordingly.
     */
    private fun collapseBlankLines(text: String, spans: List<Span>): Result {
        // 1. Build a boolean mask of chars to keep (collapse "\n\n...\n" to "\n\n").
        val keep = BooleanArray(text.length + 1) { true }
        var k = 0
        while (k < text.length) {
            if (text[k] == '\n') {
                var m = k + 1
                while (m < text.length && text[m] == '\n') m++
                // Keep the first two newlines; drop extras → at most one blank line.
                var drop = k + 2
                while (drop < m) { keep[drop] = false; drop++ }
                k = m
            } else k++
        }
        // 2. Old → new char offset: newOff[i] = number of kept chars before old i.
        val newOff = IntArray(text.length + 1)
        val sb = StringBuilder()
        for (i in 0..text.length) {
            newOff[i] = sb.length
            if (i < text.length && keep[i]) sb.append(text[i])
        }
        // 3. Trim leading whitespace and remap span offsets accordingly.
        val total = sb.length
        var lead = 0
        while (lead < total && sb[lead].isWhitespace()) lead++
        if (lead == total) lead = sb.length // all whitespace → text empty after trim
        val trimmed = sb.toString().trim()
        val finalSpans = spans.mapNotNull { sp ->
            val s = (newOff[sp.start] - lead).coerceIn(0, trimmed.length)
            val e = (newOff[sp.end] - lead).coerceIn(0, trimmed.length)
            if (e > s) sp.copy(start = s, end = e) else null
        }
        return Result(trimmed, finalSpans)
    }
}
