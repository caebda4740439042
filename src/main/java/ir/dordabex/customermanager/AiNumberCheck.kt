package ir.dordabex.customermanager

/**
 * چک اعداد تبصرهٔ AI در برابر ارقام کارت‌ها.
 * تبصره نباید عددی مبلغ‌مانند ذکر کند که در داده‌های کارت‌ها نباشد؛ عدد با مقیاس
 * (هزار/میلیون/میلیارد) با خطای تا یک درصد پذیرفته می‌شود.
 * در دسترسی محدود، هر واژهٔ پولی یا مقیاس («تومان/ریال/هزار/میلیون/میلیارد») خود خطاست.
 */
object AiNumberCheck {

    const val MISMATCH_TEXT =
        "نتیجه از داده‌های خودتان محاسبه شد و در کارت زیر است؛ متن توضیح با کارت نمی‌خواند، پس نمایش داده نشد."

    private val MONEY_WORDS = Regex("تومان|ریال|میلیون|میلیارد|هزار")

    fun digits(s: String): String {
        val sb = StringBuilder(s.length)
        // Persian and Arabic-Indic digits become ASCII so that NUMBER's \d and toLong can read
        // them.
        for (c in s) when (c.code) {
            in 0x06F0..0x06F9 -> sb.append((c.code - 0x06F0 + '0'.code).toChar())
            in 0x0660..0x0669 -> sb.append((c.code - 0x0660 + '0'.code).toChar())
            else -> sb.append(c)
        }
        return sb.toString()
    }

    private val NUMBER = Regex("\\d[\\d,٬.٫]*\\d|\\d")

    private val UNIT_AFTER = Regex("^\\s*(هزار|میلیون|میلیارد)")

    private val MONEY_AFTER = Regex("^\\s*(هزار|میلیون|میلیارد)?\\s*(تومان|ریال)")

    private fun value(token: String): Long? {
        val d = token.filter { it.isDigit() }
        // Separators are dropped, so "1,250" gives 1250. Tokens of more than 15 digits give null.
        if (d.isEmpty() || d.length > 15) return null
        return d.toLong()
    }

    /** همهٔ ارقام موجود در متن مدل، عنوان، زیرعنوان و سرتیتر کارت‌ها. */
    fun allowed(cards: List<AiCard>): Set<Long> {
        val out = HashSet<Long>()
        for (card in cards) {
            val blob = digits("${card.modelText()}\n${card.title}\n${card.subtitle ?: ""}\n${card.headline ?: ""}")
            for (m in NUMBER.findAll(blob)) value(m.value)?.let { out.add(it) }
        }
        return out
    }

    private fun scale(word: String?): Long = when (word) {
        "میلیارد" -> 1_000_000_000L
        "هزار" -> 1_000L
        "میلیون" -> 1_000_000L
        else -> 1L
    }

    /** عدد ضرب‌در مقیاس باید عیناً مجاز باشد؛ با مقیاس غیر یک، نزدیکی تا یک درصد به عددی مجاز هم کافی است. */
    private fun matches(v: Long, scale: Long, allowed: Set<Long>): Boolean {
        val scaled = v * scale
        if (allowed.contains(scaled)) return true
        if (scale != 1L) {
            // The tolerance is one percent of the card value. For example, 1_005_000 matches
            // 1_000_000 because 5_000 * 100 <= 1_000_000.
            for (a in allowed) if (a > 0 && kotlin.math.abs(a - scaled) * 100 <= a) return true
        }
        return false
    }

    data class Result(val ok: Boolean, val badTokens: List<String> = emptyList())

    /** اعداد و (در دسترسی محدود) واژه‌های پولی متن را با کارت‌ها می‌سنجد؛ موارد ناسازگار در badTokens می‌آیند. */
    fun check(text: String, cards: List<AiCard>, limited: Boolean): Result {
        val t = digits(text)
        val bad = ArrayList<String>()
        /**
         * In limited mode a single flag covers every money word, whatever the numbers are.
         */
        if (limited && MONEY_WORDS.containsMatchIn(t)) bad += "واژه‌ی پولی برای دسترسی محدود"
        val allowed = allowed(cards)
        for (m in NUMBER.findAll(t)) {
            // Only the text right after the number decides its scale or currency.
            val after = t.substring(m.range.last + 1)
            val money = MONEY_AFTER.containsMatchIn(after)
            val unit = UNIT_AFTER.find(after)?.groupValues?.get(1)
            val tok = m.value
            // Tokens that value rejects are skipped and never reported.
            val v = value(tok) ?: continue
            val hasDecimal = tok.any { it == '.' || it == '٫' }
            // عدد کوچک بدون مقیاس پولی (اندازه/رتبه/سن) خطای گزارش نیست — فقط
            // عددی که به ظن ادعای مبلغ است بازبینی می‌شود.
            val monetaryLike = tok.count { it.isDigit() } > 2 || money || unit != null
            if (!monetaryLike) continue
            if (hasDecimal && unit != null) {
                // value would read "2.5 میلیون" as 25, while parsing it as a decimal gives
                // 2_500_000. A comma makes it unparseable, so the token is reported.
                val v2 = tok.replace('٫', '.').toDoubleOrNull()?.times(scale(unit))?.toLong()
                if (v2 != null && matches(v2, 1L, allowed)) continue
                // نزدیکی تا یک درصد به عددی از کارت
                if (v2 != null && allowed.any { a -> a > 0 && kotlin.math.abs(a - v2) * 100 <= a }) continue
            } else {
                if (matches(v, scale(unit), allowed)) continue
            }
            bad += tok
        }
        return Result(bad.isEmpty(), bad)
    }
}
