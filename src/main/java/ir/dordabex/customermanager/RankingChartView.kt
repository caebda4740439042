/*
 * Draws a right-to-left ranked bar chart on a Canvas. setData sorts the pairs by value, keeps the
 * largest eight, stores the colors and asks for a new layout and a redraw. onMeasure takes its
 * height from the stored item count. onDraw paints one fixed-height row per item: a rank badge,
 * the name, the value and a bar scaled against the largest value. Until setData supplies items,
 * the view measures 60 pixels tall and draws nothing.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Simple custom view drawn with Canvas. Produces a small horizontal bar chart ranking
 * up to eight labelled values. The top three ranks get accent colored badges.
 */
class RankingChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Kept sorted from largest to smallest value, so a row's index is its rank minus one.
     */
    private var items: List<Pair<String, Int>> = emptyList()
    private var accentColor = Color.parseColor("#FF7A1A")

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1A808080") }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.RIGHT; isFakeBoldText = true }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    private val rankPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val rankBgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * onMeasure and onDraw share this row pitch in pixels, so the measured height matches the
     * drawn rows.
     */
    private val rowHeight = 108f

    fun setData(data: List<Pair<String, Int>>, accent: Int, textColor: Int, mutedColor: Int) {
        items = data.sortedByDescending { it.second }.take(8)
        accentColor = accent
        barPaint.color = accent
        titlePaint.color = textColor
        valuePaint.color = mutedColor
        // requestLayout is needed because the height depends on the item count, and invalidate
        // repaints with the new colors.
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Three items give 3 × 108 + 20 = 344 pixels; an empty list gives 20, which is raised to
        // 60.
        val h = ((items.size * rowHeight).toInt() + 20).coerceAtLeast(60)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (items.isEmpty()) return

        // The floor of 1 keeps the bar division from being by zero when every value is zero.
        val max = (items.maxOfOrNull { it.second } ?: 1).coerceAtLeast(1)
        val width = width.toFloat()
        val padding = 20f

        titlePaint.textSize = 32f
        valuePaint.textSize = 28f
        rankPaint.textSize = 26f

        items.forEachIndexed { index, (name, value) ->
            val top = 10f + index * rowHeight

            // rank badge
            rankBgPaint.color = if (index < 3) accentColor else Color.parseColor("#33808080")
            val badgeR = 22f
            // The badge sits at the right edge, and names end 44 pixels (the badge diameter) plus
            // 16 pixels to its left.
            val badgeCx = width - padding - badgeR
            val badgeCy = top + badgeR + 4f
            canvas.drawCircle(badgeCx, badgeCy, badgeR, rankBgPaint)
            rankPaint.color = if (index < 3) Color.WHITE else valuePaint.color
            canvas.drawText(PersianDateUtils.toPersianDigits((index + 1).toString()), badgeCx, badgeCy + 10f, rankPaint)

            // name
            canvas.drawText(name, width - padding - 44f - 16f, top + 34f, titlePaint)

            // value
            canvas.drawText(PersianDateUtils.toPersianDigits(value.toString()), padding, top + 34f, valuePaint)

            // bar
            val barTop = top + 42f + 10f
            val barH = 16f
            val barLeft = padding
            val barRight = width - padding
            canvas.drawRoundRect(RectF(barLeft, barTop, barRight, barTop + barH), 8f, 8f, trackPaint)
            // Bars grow leftward from the right edge: a value of 50 with a max of 200 on a
            // 400-pixel track fills 100 pixels.
            val fill = (barRight - barLeft) * (value.toFloat() / max)
            canvas.drawRoundRect(RectF(barRight - fill, barTop, barRight, barTop + barH), 8f, 8f, barPaint)
        }
    }
}
