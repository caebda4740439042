package ir.dordabex.customermanager

/**
 * Pure helpers for the bulk-SMS composer's "AI drafts the message" feature:
 * building the prompts, parsing the model's reply into a [Draft], assembling
 * the final text and producing review notes.
 */
object BulkSmsAiPrompt {

    /** Maximum length of the cleaned topic keyword. */
    const val KEYWORD_MAX = 80

    /** Length limits for the parsed title and body. */
    private const val TITLE_MAX = 40
    private const val BODY_MAX = 280
    /**
     * Applied after truncation to BODY_MAX, so a reply that is mostly markup or blank lines is
     * rejected.
     */
    private const val BODY_MIN = 10

    /** What a successful draft turns into. */
    data class Draft(val title: String, val body: String)

    /** The topic as typed (whitespace-collapsed, bounded). */
    fun cleanKeyword(raw: String): String =
        raw.replace(Regex("\\s+"), " ").trim().take(KEYWORD_MAX).trim()

    /** The user prompt for the given topic. */
    fun userPrompt(keyword: String): String = "موضوع پیامک: ${cleanKeyword(keyword)}"

    /**
     * The system prompt for the AI paths. It asks for a two-line
     * `عنوان:`/`متن:` reply; [parse] handles whatever shape actually came back.
     */
    fun systemPrompt(): String = buildString {
        // The prompt forbids numbers and links, but parse does not enforce this; reviewNotes flags
        // them instead.
        append("تو متن «پیامک گروهی» برای یک تعمیرگاه خودرو در ایران می‌نویسی که به مشتریان فرستاده می‌شود.\n")
        append("قواعد:\n")
        append("- فقط فارسی روان، محترمانه و گرم؛ خطاب به مشتری با «شما».\n")
        append("- کوتاه: حداکثر ۲ تا ۳ جمله، مناسب یک یا دو بخش پیامک.\n")
        append("- هیچ عدد، مبلغ، تخفیف، درصد، تاریخ، مهلت یا وعده‌ی مشخصی ننویس.\n")
        append("- نام شخص، لینک، شماره تلفن، ایموجی، مارک‌داون، ستاره و علامت # ننویس.\n")
        append("قالب پاسخ دقیقاً این است:\n")
        append("عنوان: (کوتاه، حداکثر ۴ واژه)\n")
        append("متن: (متن پیامک)")
    }

    /**
     * Pull a [Draft] out of whatever the model returned. Markdown/fence noise is
     * stripped; the `عنوان:`/`متن:` labels are looked up anywhere in the reply,
     * and without them the whole reply becomes the body. Title and body are
     * truncated to their limits. Returns null when no body of at least
     * [BODY_MIN] characters survives.
     */
    fun parse(raw: String): Draft? {
        // Line endings are unified first so the multiline anchors and lines() see plain '\n'. Any
        // '*', '#' or backtick is removed everywhere, including inside the text.
        val cleaned = raw.replace("\r\n", "\n").replace('\r', '\n')
            .replace("```", "")
            .replace(Regex("[*#`]+"), "")
            .trim()
        if (cleaned.isEmpty()) return null

        // Accepts an ASCII or fullwidth colon; the title is the rest of the first matching line.
        val titleLine = Regex("(?m)^\\s*عنوان\\s*[:：]\\s*(.+)$").find(cleaned)
        // (?s) lets the body run from its label to the end of the reply, so a title label placed
        // after it stays in the body.
        val bodyStart = Regex("(?s)(?:^|\\n)\\s*متن\\s*[:：]\\s*(.+)$").find(cleaned)
        val (title, body) = when {
            bodyStart != null -> {
                val titleValue = titleLine?.groupValues?.get(1).orEmpty()
                val bodyValue = bodyStart.groupValues[1]
                titleValue to bodyValue
            }
            titleLine != null -> {
                val titleValue = titleLine.groupValues[1]
                // Body = the reply with the title line removed.
                val bodyValue = cleaned.removeRange(titleLine.range).toString()
                titleValue to bodyValue
            }
            else -> "" to cleaned
        }

        val banner = title.trim().trim('«', '»', '"', '\'', ':', ' ').take(TITLE_MAX).trim()

        // Blank lines are dropped; the cut at 280 chars can fall mid-word.
        val normalizedBody = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString("\n").trim().take(BODY_MAX).trimEnd()
        if (normalizedBody.length < BODY_MIN) return null
        return Draft(banner, normalizedBody)
    }

    /**
     * The final text placed in the message box: the trimmed title on its own
     * line above the trimmed body, or just the body when the title is empty.
     */
    fun assemble(
        title: String,
        body: String,
    ): String {
        val safeBody = body.trim()
        val safeTitle = title.trim()
        if (safeTitle.isEmpty()) return safeBody
        // The joining newline counts toward smsParts.
        return "$safeTitle\n$safeBody"
    }

    /**
     * Rough SMS part count: any non-ASCII character switches to the 70/67
     * character limits, otherwise 160/153 are used.
     */
    fun smsParts(text: String): Int {
        if (text.isEmpty()) return 0
        // A single Persian letter in otherwise ASCII text switches to the 70/67 limits. Length
        // counts UTF-16 chars.
        val nonLatin = text.any { it.code > 0x7F }
        val limit = if (nonLatin) 70 else 160
        val joined = if (nonLatin) 67 else 153
        if (text.length <= limit) return 1
        // Ceiling division: 140 non-Latin chars give (140+66)/67 = 3 parts.
        return (text.length + joined - 1) / joined
    }

    /** Non-blocking notices to read before sending. */
    fun reviewNotes(text: String): List<String> {
        val notes = mutableListOf<String>()
        // Covers ASCII, Persian and Arabic-Indic digits.
        if (text.any { it in '0'..'9' || it in '\u06F0'..'\u06F9' || it in '\u0660'..'\u0669' }) {
            notes.add("متن عدد یا تاریخ دارد؛ درستی‌اش را بررسی کنید.")
        }
        if (text.contains("تخفیف") || text.contains("رایگان") || text.contains("هدیه")) {
            notes.add("وعده‌ی تخفیف یا هدیه آمده؛ مطمئن شوید همان چیزی است که می‌خواهید تعهدش را بپذیرید.")
        }
        if (Regex("https?://|www\\.|\\.ir\\b|\\.com\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            notes.add("لینک در پیامک ممکن است فیلتر یا اسپم شود.")
        }
        return notes
    }
}
