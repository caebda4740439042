package ir.dordabex.customermanager

/**
 * منطق خالص محاسبهٔ صورتحساب — بدون وابستگی به Android.
 */
object InvoiceCalculator {

    /**
     * All amounts are whole currency units held in Long; no fractional values are carried.
     */
    data class Totals(
        val operations: Long,
        val parts: Long,
        val extras: Long,
        val labor: Long,
        /** جمع اقلام قبل از تخفیف کلی فاکتور. */
        val subtotal: Long,
        /** مبلغ تخفیف اعمال‌شده روی کل فاکتور. */
        val discount: Long,
        /** قابل پرداخت = subtotal − discount (همیشه ≥۰). */
        val afterDiscount: Long,
    )

    /** جمع هر دسته + جمع کل + تخفیف کلی فاکتور، با اعداد صحیح. */
    fun compute(
        operations: Long,
        parts: Long,
        extras: Long,
        labor: Long,
        discountType: DiscountType,
        discountValue: Long,
    ): Totals {
        /**
         * The discount is computed from the combined subtotal, not per category.
         */
        val subtotal = operations + parts + extras + labor
        val discount = computeDiscountAmount(subtotal, discountType, discountValue)
        /**
         * Payable is clamped at zero: if the discount exceeds the subtotal, e.g. 1,000 against
         * 1,200, payable is 0 rather than −200.
         */
        return Totals(
            operations, parts, extras, labor,
            subtotal, discount, (subtotal - discount).coerceAtLeast(0),
        )
    }

    /**
     * جمع یک سطر قطعه/لوازم = قیمت واحد × تعداد. تعداد می‌تواند اعشاری باشد؛
     * حاصل به سمت صفر به عدد صحیح بریده می‌شود.
     */
    fun partLineTotal(unitPrice: Long, quantity: Double): Long =
        (unitPrice * quantity).toLong()
}
