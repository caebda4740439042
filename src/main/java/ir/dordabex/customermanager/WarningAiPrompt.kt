package ir.dordabex.customermanager

/**
 * Prompt and parser for AI-written plain Persian warnings.
 *
 * The system prompt forbids guarantee wording and keeps the output short and general.
 */
object WarningAiPrompt {

    data class Draft(
        val title: String,
        val body: String
    )

    /**
     * Parse returns null for a cleaned body under BODY_MIN characters; longer bodies are cut to
     * BODY_MAX, possibly mid-word.
     */
    private const val BODY_MIN = 15
    private const val BODY_MAX = 700
    private const val TITLE_MAX = 60

    // The parser does NOT normalise ZWNJ or Farsi digits; it only strips known
    // structural markdown and the literal section labels.

    // (1) The exact contract: a role sentence, the system rules, and the
    //     two-field plain-text skeleton (the ONLY two values we extract).
    fun systemPrompt(): String = buildString {
        appendLine("تو متن «هشدار فنی» برای یک تعمیرگاه خودرو در ایران می‌نویسی. این متن پیش از انجام یک خدمت به مشتری نشان داده می‌شود و به او پیامک می‌شود.")
        appendLine("قواعد:")
        appendLine("- فقط فارسی روان، محترمانه و ساده؛ خطاب به مشتری با «شما».")
        appendLine("- ۳ تا ۵ جمله.")
        appendLine("- فقط آگاهی کلی بده (مثلاً احتمال خرابی قطعه‌های کهنه یا محدودیت نتیجه کار).")
        appendLine("- هیچ عدد، مبلغ، مدت، درصد، ضمانت یا تعهد مشخصی ننویس و نتیجه قطعی وعده نده.")
        appendLine("- نام شخص یا اطلاعات خصوصی ننویس.")
        appendLine("- مارک‌داون، ستاره، علامت #، و ایموجی ننویس.")
        appendLine("قالب پاسخ دقیقاً این است:")
        appendLine("عنوان: (کوتاه، حداکثر ۶ واژه)")
        append("متن: (متن هشدار؛ می‌تواند چند خط باشد)")
    }

    // (2) Runtime user prompt: ONLY the service name, plus an optional
    //     free-text focus hint. No customer/vehicle/intake detail is sent.
    fun userPrompt(serviceName: String, hint: String): String {
        // Collapsing all whitespace, newlines included, keeps each input on its own single line of
        // the prompt.
        val name = serviceName.replace(Regex("\\s+"), " ").trim()
        val focus = hint.replace(Regex("\\s+"), " ").trim()
        return buildString {
            append("خدمت: ").append(name)
            if (focus.isNotEmpty()) {
                append("\nنکته‌ای که مالک تعمیرگاه می‌خواهد در هشدار باشد: ").append(focus)
            }
        }
    }

    // (3) Tolerant parser. Strips ONLY structural markdown and literal section
    //     labels (عنوان:/متن:). It does NOT touch ZWNJ or Farsi digits. When there
    //     is no label but the first line is a short title (<= TITLE_MAX, no
    //     trailing sentence punctuation) and more text follows, that first line
    //     becomes the title; otherwise all lines are body.
    fun parse(raw: String): Draft? {
        // Line endings are unified first so the (?m) anchors and lines() below see only "\n".
        var text = raw.replace("\r\n", "\n").replace('\r', '\n').replace("```", "")
        // strip bold/italic/heading/backtick decoration WITHOUT touching anything else
        text = text.replace(Regex("[*#`]+"), "").trim()
        if (text.isEmpty()) return null

        // Only the rest of that one line is captured; an ASCII or full-width colon is accepted.
        val titleLabel = Regex("(?m)^\\s*عنوان\\s*[:：]\\s*(.+)$").find(text)
        // (?s) lets the capture run to the end of the text, so any line after the first body
        // label, even a later title label, lands in the body.
        val bodyLabel = Regex("(?s)(?:^|\\n)\\s*متن\\s*[:：]\\s*(.+)$").find(text)

        val titleRaw: String
        var bodyRaw: String
        if (bodyLabel != null) {
            // clean `متن:` label case
            bodyRaw = bodyLabel.groupValues[1]
            titleRaw = titleLabel?.groupValues?.get(1) ?: ""
        } else if (titleLabel != null) {
            // only a title label; remove it, everything else is the body
            titleRaw = titleLabel.groupValues[1]
            // Text both before and after the title line stays in the body.
            bodyRaw = text.removeRange(titleLabel.range)
        } else {
            // no labels at all
            val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val first = lines.firstOrNull().orEmpty()
            // The size check comes first, so last() only runs on a non-empty line.
            val looksLikeTitle = lines.size > 1 &&
                first.length <= TITLE_MAX &&
                first.last() !in ".!؟?،"
            if (looksLikeTitle) {
                titleRaw = first
                bodyRaw = lines.drop(1).joinToString("\n")
            } else {
                titleRaw = ""
                bodyRaw = lines.joinToString("\n")
            }
        }

        // Trimming again after take() drops a space the cut may leave. The title may end up empty.
        val title = titleRaw.trim().trim('«', '»', '"', '\'', ':', ' ').take(TITLE_MAX).trim()
        val body = bodyRaw.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
            .trim().take(BODY_MAX).trimEnd()

        // An empty title is allowed; only a too-short body makes the reply unusable.
        if (body.length < BODY_MIN) return null
        return Draft(title, body)
    }

    // (4) Advisory review notes for a warning body; never a rejection.
    fun reviewNotes(body: String): List<String> {
        val notes = mutableListOf<String>()
        // This catches ASCII, Persian and Arabic-Indic digits.
        if (Regex("[0-9۰-۹٠-٩]").containsMatchIn(body)) {
            notes += "متن عدد یا مدت دارد؛ حتماً درستی‌اش را بررسی کنید."
        }
        if (body.contains("ضمانت") || body.contains("تضمین")) {
            notes += "کلمه «ضمانت/تضمین» آمده؛ مطمئن شوید تعهدی برای تعمیرگاه ایجاد نمی‌کند."
        }
        return notes
    }
}
