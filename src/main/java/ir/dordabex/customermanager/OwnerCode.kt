/*
 * Turns raw input into ASCII digits and accepts it when nothing remains or exactly eight digits
 * do.
 */
package ir.dordabex.customermanager

/** نرمال‌سازی کد ۸ رقمی مالک پلاک. */
object OwnerCode {
    const val LENGTH = 8
    fun normalize(raw: String?): String {
        if (raw == null) return ""
        val sb = StringBuilder()
        for (ch in raw) {
            // Persian and Arabic-Indic digits shift to ASCII, e.g. 0x6F3 - 0x6F0 + '0'.code yields
            // '3'; all other characters are dropped.
            val c =
                when (val code = ch.code) {
                    in 0x30..0x39 -> ch
                    in 0x6F0..0x6F9 -> (code - 0x6F0 + '0'.code).toChar()
                    in 0x660..0x669 -> (code - 0x660 + '0'.code).toChar()
                    else -> null
                }
            if (c != null) sb.append(c)
        }
        return sb.toString()
    }
    /** قابل پذیرش: خالی (بدون کد) یا دقیقاً ۸ رقمی. */
    fun isAcceptable(raw: String?): Boolean {
        val d = normalize(raw)
        // Null or digit-free input counts as acceptable.
        return d.isEmpty() || d.length == LENGTH
    }
}
