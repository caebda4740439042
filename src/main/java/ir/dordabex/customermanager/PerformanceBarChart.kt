/*
 * Draws a bar chart of one or two Long series, with a label under each slot, and lets the user
 * pick a slot by tapping. setData stores the lists, preselects a slot and requests layout and
 * redraw. onMeasure sizes the width from the label count. onDraw scales every bar against the
 * largest value of both series. A tap maps its x position to a slot index, stores it in
 * selectedIndex, redraws and reports the index through onSelect.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.min

class PerformanceBarChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var labels: List<String> = emptyList()
    private var seriesA: List<Long> = emptyList()
    /**
     * When null the chart is in single-series mode, which changes the slot width, the bar width
     * and the coloring.
     */
    private var seriesB: List<Long>? = null
    private var highlight: Boolean = true
    private var valueText: (Long) -> String = { PersianDateUtils.toPersianDigits(it.toString()) }
    private var onSelect: ((Int) -> Unit)? = null
    /**
     * -1 means no slot is selected; only setData and taps change it.
     */
    var selectedIndex: Int = -1
        private set

    private val colorA = ContextCompat.getColor(context, R.color.asa_accent)
    private val colorB = ContextCompat.getColor(context, R.color.st_ready)
    private val colorWorst = ContextCompat.getColor(context, R.color.status_overdue)
    private val colorMuted = ContextCompat.getColor(context, R.color.asa_border)
    private val colorText = ContextCompat.getColor(context, R.color.asa_text_secondary)
    private val colorStrong = ContextCompat.getColor(context, R.color.asa_text_primary)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorMuted
        strokeWidth = dp(1f)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorText
        textSize = sp(12f)
        textAlign = Paint.Align.CENTER
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorStrong
        textSize = sp(12f)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val rect = RectF()

    fun setData(
        labels: List<String>,
        values: List<Long>,
        seriesB: List<Long>? = null,
        highlightExtremes: Boolean = true,
        valueFormatter: (Long) -> String = this.valueText,
        onSelect: ((Int) -> Unit)? = null,
    ) {
        this.labels = labels
        this.seriesA = values
        this.seriesB = seriesB
        // Best/worst highlighting only applies to a single series.
        this.highlight = highlightExtremes && seriesB == null
        this.valueText = valueFormatter
        this.onSelect = onSelect
        // Preselect the last slot that has any positive value.
        selectedIndex = seriesA.indices.lastOrNull {
            // Only indices of seriesA are scanned: A=[0,5,0] with B=[0,0,2] selects 2, and
            // all-zero data leaves -1.
            seriesA[it] > 0L || seriesB?.getOrNull(it).let { value -> (value ?: 0L) > 0L }
        } ?: -1
        requestLayout()
        invalidate()
    }

    private fun slotWidth(): Float = dp(if (seriesB != null) 58f else 50f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed slot width plus 8dp padding on each side, e.g. 6 single-series labels need 6×50+16
        // = 316dp.
        val desired = (labels.size * slotWidth() + dp(16f)).toInt()
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            desired
        } else {
            // Never narrower than the content, so the view can be wider than offered; the height
            // is always 220dp.
            max(MeasureSpec.getSize(widthMeasureSpec), desired)
        }
        setMeasuredDimension(width, dp(220f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        if (labels.isEmpty()) return
        val top = dp(26f)
        val bottom = height - dp(34f)
        // Slots share the real width equally, so they may be wider than slotWidth.
        val slot = (width - dp(16f)) / labels.size
        val left = dp(8f)
        // Both series share one scale; the floor of 1 avoids dividing by zero when all values are
        // zero.
        val maxValue = max(seriesA.maxOrNull() ?: 0L, seriesB?.maxOrNull() ?: 0L).coerceAtLeast(1L)
        canvas.drawLine(left, bottom, width.toFloat() - dp(8f), bottom, linePaint)
        val positive = seriesA.indices.filter { seriesA[it] > 0L }
        // Marked only with at least three positive values, so zeros are never worst; A=[0,4,9,2]
        // marks 2 best and 3 worst.
        val bestIndex = if (highlight && positive.size >= 3) positive.maxByOrNull { seriesA[it] } ?: -1 else -1
        val worstIndex = if (highlight && positive.size >= 3) positive.minByOrNull { seriesA[it] } ?: -1 else -1
        for (i in labels.indices) {
            val center = left + i * slot + slot / 2f
            val singleWidth = min(slot * if (seriesB != null) 0.34f else 0.56f, dp(26f))
            val values = listOfNotNull(seriesA.getOrNull(i), seriesB?.getOrNull(i))
            values.forEachIndexed { seriesIndex, value ->
                val full = (bottom - top) * (value.toFloat() / maxValue)
                // Paired bars sit 3dp apart around the center: the first starts at
                // center−width−1.5dp, the second at center+1.5dp.
                val barLeft = if (seriesB == null) center - singleWidth / 2f else center - singleWidth - dp(1.5f) + seriesIndex * (singleWidth + dp(3f))
                // Series B wins, then best, then worst; if best and worst are the same index, best
                // wins.
                barPaint.color = when {
                    seriesIndex == 1 -> colorB
                    i == bestIndex -> colorA
                    i == worstIndex -> colorWorst
                    seriesB == null -> withAlpha(colorA, if (i == selectedIndex) 225 else 140)
                    else -> colorA
                }
                if (value > 0L) {
                    // Nonzero values get at least 3dp so they stay visible; zero values draw no
                    // bar.
                    val visibleHeight = max(full, dp(3f))
                    rect.set(barLeft, bottom - visibleHeight, barLeft + singleWidth, bottom)
                    canvas.drawRoundRect(rect, dp(5f), dp(5f), barPaint)
                    // Square off the bottom corners of the rounded bar.
                    canvas.drawRect(barLeft, bottom - min(visibleHeight, dp(5f)), barLeft + singleWidth, bottom, barPaint)
                }
            }
            // Value text appears on every slot when there are at most seven, otherwise only on the
            // selected one.
            if (i == selectedIndex || labels.size <= 7) {
                val a = seriesA.getOrNull(i) ?: 0L
                val b = seriesB?.getOrNull(i)
                if (a > 0L || (b ?: 0L) > 0L) {
                    // Sits 6dp above the taller bar, using the same 3dp minimum as the bars.
                    val y = bottom - max((bottom - top) * (max(a, b ?: 0L).toFloat() / maxValue), dp(3f)) - dp(6f)
                    val text = if (b == null) valueText(a) else "${valueText(a)} | ${valueText(b)}"
                    canvas.drawText(text, center, y, valuePaint)
                }
            }
            labelPaint.color = if (i == selectedIndex) colorStrong else colorText
            canvas.drawText(labels[i], center, bottom + dp(20f), labelPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (labels.isEmpty()) return false
        return when (event.action) {
            // Claiming ACTION_DOWN is needed to receive the matching ACTION_UP.
            MotionEvent.ACTION_DOWN -> true
            MotionEvent.ACTION_UP -> {
                val slot = (width - dp(16f)) / labels.size
                // With a 100px slot, x=250 gives (250−8)/100 → 2; touches in the padding clamp to
                // the first or last slot.
                selectedIndex = ((event.x - dp(8f)) / slot).toInt().coerceIn(0, labels.size - 1)
                invalidate()
                onSelect?.invoke(selectedIndex)
                performClick()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Delegates to View.performClick, which onTouchEvent calls after each tap.
     */
    override fun performClick(): Boolean {
        return super.performClick()
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)
    /**
     * Replaces the alpha byte of an ARGB color; alpha 140 sets the top byte to 0x8C.
     */
    private fun withAlpha(color: Int, alpha: Int) = (color and 0x00FFFFFF) or (alpha shl 24)
}
