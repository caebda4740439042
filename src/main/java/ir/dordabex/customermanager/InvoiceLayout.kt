package ir.dordabex.customermanager

/**
 * هندسهٔ خالصِ چینش PDF صورتحساب — بدون وابستگی به Android.
 */
object InvoiceLayout {

    /** یک خانهٔ متن‌افقیِ جدول: شروع و پهنای قابل استفاده (بدون padding). */
    data class Cell(val left: Float, val width: Float) {
        val right: Float get() = left + width
    }

    /**
     * خانهٔ متن داخل کرانهٔ [edgeLeft, edgeRight]: padding داخلی از هر طرف کم می‌شود و عرض
     * هرگز زیر [minWidth] نمی‌رود.
     */
    fun cellBox(edgeLeft: Float, edgeRight: Float, padding: Float, minWidth: Float = 10f): Cell {
        // Clamping can push the cell past edgeRight: edges 0..12 with padding 5 give left 5, width
        // 10, right 15.
        val width = (edgeRight - edgeLeft - 2 * padding).coerceAtLeast(minWidth)
        return Cell(edgeLeft + padding, width)
    }

    /**
     * لبه‌های ستون‌های یک جدول از راست به چپ.
     *
     * عرض هر ستون = سهمش از جمع وزن‌ها × کل عرض؛ هر لبه = لبهٔ قبلی − عرض ستون.
     * خروجی `weights.size + 1` مقدار است: اول [right]، آخر لبهٔ چپِ جدول.
     */
    fun columnRightEdges(right: Float, totalWidth: Float, weights: List<Float>): List<Float> {
        // Weights are relative: [1, 2] over width 300 from right 500 yield edges 500, 400, 200.
        // Empty weights return just [right]; a zero sum divides by zero.
        val sum = weights.sum()
        val edges = ArrayList<Float>(weights.size + 1)
        var edge = right
        edges += edge
        for (w in weights) {
            edge -= w / sum * totalWidth
            edges += edge
        }
        return edges
    }

    /**
     * ارتفاع یک سطر جدول از روی بلندترین متنِ خانه‌هایش:
     * `max(minHeight, tallestText + 2 * verticalPadding)`.
     */
    fun rowHeight(cellTextHeights: List<Float>, minHeight: Float, verticalPadding: Float): Float =
        maxOf(minHeight, (cellTextHeights.maxOrNull() ?: 0f) + 2 * verticalPadding)

    /** برچسب سطر تخفیف: «تخفیف ۱۰٪». */
    fun discountLabel(percentValue: Long): String =
        "تخفیف ${PersianDateUtils.toPersianDigits(percentValue.toString())}\u066A\u200F"

    data class SummaryColumns(val unit: Cell, val amount: Cell, val label: Cell)

    /**
     * سه ستون جمع‌بندی از چپ به راست: واحد، مبلغ، شرح.
     * ستون واحد از `boxLeft + inset` با پهنای `unitTextWidth + padding * 2 + 4`،
     * با فاصلهٔ ۲ ستون مبلغ به پهنای [amountWidth]، و با فاصلهٔ ۴ ستون شرح
     * تا `boxRight - inset`.
     */
    fun summaryColumns(
        boxLeft: Float,
        boxRight: Float,
        unitTextWidth: Float,
        amountWidth: Float,
        padding: Float,
        inset: Float = 10f,
    ): SummaryColumns {
        /**
         * Example: boxLeft 0, inset 10, unitTextWidth 20, padding 3 give a unit column 10..40, an
         * amount column starting at 42, and a label column starting 4 past the amount's right
         * edge.
         */
        val unitLeft = boxLeft + inset
        val unitRight = unitLeft + (unitTextWidth + padding * 2 + 4)
        val amountLeft = 2 + unitRight
        val amountRight = amountLeft + amountWidth
        /**
         * The label column takes whatever width remains, so a wide amount column shrinks it down
         * to cellBox's minimum of 10.
         */
        return SummaryColumns(
            unit = cellBox(unitLeft, unitRight, padding),
            amount = cellBox(amountLeft, amountRight, padding),
            label = cellBox(amountRight + 4, boxRight - inset, padding),
        )
    }

    /**
     * آیا پاورقیِ جمع‌بندی در صفحه جا می‌شود؟ `y + footerHeight <= pageHeight - margin`
     */
    fun footerFits(y: Float, footerHeight: Float, pageHeight: Float, margin: Float): Boolean =
        y + footerHeight <= pageHeight - margin

    /**
     * آیا یک سطرِ جدول هنوز در صفحه جا می‌شود؟ `y + rowHeight <= pageHeight - margin`
     */
    fun rowFits(y: Float, rowHeight: Float, pageHeight: Float, margin: Float): Boolean =
        y + rowHeight <= pageHeight - margin
}
