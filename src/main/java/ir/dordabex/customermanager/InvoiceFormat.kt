package ir.dordabex.customermanager

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * قالب‌بندی عددی صورتحساب — خالص، بدون وابستگی به Android.
 * همهٔ رقم‌ها فارسی می‌شوند و مبلغ با جداکنندهٔ سه‌رقمی «٬» نوشته می‌شود.
 */
object InvoiceFormat {
    /**
     * Locale.US yields ',' grouping, which amount() swaps for U+066C; other locales may group
     * differently.
     */
    private val grouping = NumberFormat.getNumberInstance(Locale.US)

    /** مبلغ بدون پسوند — مثلاً «۱۲٬۵۰۰٬۰۰۰». */
    fun amount(n: Long): String =
        PersianDateUtils.toPersianDigits(grouping.format(n)).replace(',', '\u066C')

    /** فقط رقم‌ها فارسی می‌شوند. */
    fun digits(s: String): String = PersianDateUtils.toPersianDigits(s)

    /**
     * تعداد یک سطر قطعه همراه با واحد آن (اگر واحد خالی نباشد).
     * اعداد صحیح بدون صفر اعشار («۳»، نه «۳٫۰»)؛ در بقیه، صفرهای دنباله
     * برداشته می‌شود («۲٫۵۰» → «۲٫۵») و ممیز «٫» است.
     */
    fun quantity(q: Double, unit: String): String {
        // Integral values below 1e15 convert to Long exactly, so 3.0 prints "3" without a decimal
        // part.
        val number = if (q == floor(q) && q.isFinite() && abs(q) < 1e15) {
            q.toLong().toString()
        } else {
            // Shortest decimal text of the double, trailing zeros removed: 2.50 → "2.5"; NaN or
            // infinity throws here.
            BigDecimal.valueOf(q).stripTrailingZeros().toPlainString()
        }
        val text = digits(number).replace('.', '\u066B')
        val u = unit.trim()
        return if (u.isEmpty()) text else "$text $u"
    }
}
