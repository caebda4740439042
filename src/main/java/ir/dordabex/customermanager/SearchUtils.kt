package ir.dordabex.customermanager

/**
 * کمک‌تابع‌های جست‌وجوی اعداد — یکسان‌سازی ارقام فارسی/عربی/انگلیسی.
 */
object SearchUtils {

    /** همهٔ ارقام فارسی/عربی → انگلیسی، بقیه دست‌نخورده. */
    fun normalizeDigits(text: String): String {
        return buildString(text.length) {
            for (ch in text) {
                // Persian and Arabic-Indic digits map by offset from their zero. For example, '۳'
                // minus '۰' is 3, which gives '3'.
                when (ch) {
                    in '۰'..'۹' -> append('0' + (ch - '۰'))
                    in '٠'..'٩' -> append('0' + (ch - '٠'))
                    else -> append(ch)
                }
            }
        }
    }

    /** ارقام انگلیسی → فارسی. */
    fun toPersianDigits(text: String): String {
        val p = "۰۱۲۳۴۵۶۷۸۹"
        return buildString(text.length) {
            for (ch in text) {
                if (ch in '0'..'9') append(p[ch - '0']) else append(ch)
            }
        }
    }

    /**
     * شکل جایگزین ارقام پرسش: اگر ارقام فارسی/عربی داشت نسخهٔ انگلیسی،
     * وگرنه نسخهٔ فارسی.
     */
    fun alternativeDigits(query: String): String {
        val normalized = normalizeDigits(query)
        // A query with no Persian or Arabic digits normalizes to itself, so its alternative is the
        // Persian form, e.g. "12a" gives "۱۲a". Mixed input comes back all-English.
        return if (normalized == query) toPersianDigits(query) else normalized
    }
}
