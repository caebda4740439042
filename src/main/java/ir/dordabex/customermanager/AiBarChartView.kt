/*
 * Draws an AI chart card's values as vertical bars on a Canvas, sized to the offered width and a
 * fixed 150dp height. Each draw pass scales every bar against the largest value and fills the
 * first peak bar at full alpha and the others dimmed. It prints a compact figure above the peak
 * and places labels under the first, last and peak bars. The paints and the single RectF are built
 * once and reused on every draw.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Plain-Canvas bar chart for AI chart cards. Values are drawn left to right with the
 * value printed on the peak bar only; x labels are shown for the first, last and peak
 * bars. Empty data draws nothing.
 */
class AiBarChartView(context: Context, private val chart: AiCard.Chart) : View(context) {

    private val density = resources.displayMetrics.density
    private val peakPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.asa_accent)
        alpha = 255
    }
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.asa_accent)
        alpha = 140
    }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.asa_text_secondary)
        alpha = 90
        strokeWidth = density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.asa_text_secondary)
        textSize = 10f * density
        textAlign = Paint.Align.CENTER
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.asa_text_primary)
        textSize = 11f * density
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val rect = RectF()

    init {
        // zip stops at the shorter of labels and values, so any unmatched entries are left out of
        // the spoken description.
        contentDescription = "نمودار: " +
            chart.labels.zip(chart.values).joinToString("، ") { (day, v) -> "$day $v" }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored, so the view always asks for 150dp.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (150f * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val n = chart.values.size
        if (n == 0) return
        val top = 18f * density
        val bottom = height - 18f * density
        val right = width - 4f * density
        val left = 4f * density
        // Because maxV is at least 1, the division never hits zero, and all-zero data draws flat
        // bars.
        val maxV = (chart.values.maxOrNull() ?: 1L).coerceAtLeast(1L)
        // indexOf returns the first match, so on ties the leftmost bar is the peak.
        val peakIdx = chart.values.indexOf(chart.values.maxOrNull() ?: 0L)
        // Each bar gets an equal slot; a quarter of the slot (at most 8dp) is left as gap.
        val slot = (right - left) / n
        // Example: with a 384px span, 10 bars and density 2, slot is 38.4 and gap is min(9.6, 16)
        // = 9.6.
        val gap = (slot * 0.25f).coerceAtMost(8f * density)
        canvas.drawLine(left, bottom, right, bottom, axisPaint)
        for (i in 0 until n) {
            val v = chart.values[i].coerceAtLeast(0L)
            // Negative values are drawn as zero, and any positive bar is at least 2dp tall so it
            // stays visible.
            val barH = ((bottom - top) * (v.toFloat() / maxV)).coerceAtLeast(if (v > 0) 2f * density else 0f)
            rect.set(left + i * slot + gap / 2f, bottom - barH, left + (i + 1) * slot - gap / 2f, bottom)
            canvas.drawRoundRect(rect, 3f * density, 3f * density, if (i == peakIdx) peakPaint else dimPaint)
            val cx = rect.centerX()
            if (i == peakIdx && v > 0) {
                canvas.drawText(compact(v), cx, rect.top - 4f * density, valuePaint)
            }
            // Sparse x labels: first, peak, last.
            if (i == 0 || i == n - 1 || i == peakIdx && n > 2) {
                // The label's x is held 24dp inside each edge so centred text is not clipped; with
                // two or fewer bars the peak is already first or last.
                canvas.drawText(shortLabel(chart.labels[i]),
                    cx.coerceIn(left + 24f * density, right - 24f * density),
                    this.height - 4f * density, labelPaint)
            }
        }
    }

    /** Shortens a two-word label whose second word has four characters to its last two. */
    private fun shortLabel(day: String): String {
        val parts = day.split(' ')
        // Example: "Jan 1403" becomes "Jan 03".
        return if (parts.size == 2 && parts[1].length == 4) "${parts[0]} ${parts[1].takeLast(2)}"
            else day
    }

    private fun compact(v: Long): String = when {
        !chart.money -> PersianDateUtils.toPersianDigits(v.toString())
        // Locale.US fixes '.' as the decimal point so the replace below finds it; 2,500,000 gives
        // "۲٫۵ م".
        v >= 1_000_000 -> PersianDateUtils.toPersianDigits(
            "%.1f".format(Locale.US, v / 1_000_000.0).removeSuffix(".0")
        ).replace('.', '٫') + " م"
        // Thousands are truncated, so 12,999 gives "۱۲ ه".
        v >= 1_000 -> PersianDateUtils.toPersianDigits((v / 1_000).toString()) + " ه"
        else -> PersianDateUtils.toPersianDigits(v.toString())
    }
}
