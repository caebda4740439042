package ir.dordabex.customermanager

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * بستر ساده رسم امضا: لمس‌ها را به صورت خط (stroke) می‌کشد و خروجی‌اش
 * یک Bitmap با عرض حداکثر MAX_EXPORT_WIDTH است.
 */
class SignaturePadView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val strokes = mutableListOf<Path>()
    private var current: Path? = null
    private var lastX = 0f
    private var lastY = 0f
    private var pointCount = 0

    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 4f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B0B7C3")
        textSize = 14f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    /** خالی است اگر خطی ثبت نشده و خط در حال رسم کمتر از MIN_POINTS نقطه داشته باشد. */
    val isEmpty: Boolean
        get() = strokes.isEmpty() && (current == null || pointCount < MIN_POINTS)

    /** تغییر وضعیت (خالی/امضا) را به میزبانی که کلید ثبت را فعال می‌کند گزارش می‌دهد. */
    var onChanged: (() -> Unit)? = null

    /** پاک‌کردن کامل بستر. */
    fun clear() {
        strokes.clear()
        current = null
        pointCount = 0
        invalidate()
        onChanged?.invoke()
    }

    override fun onDraw(canvas: Canvas) {
        // زمینه همیشه سفید می‌ماند.
        canvas.drawColor(Color.WHITE)
        if (isEmpty) {
            canvas.drawText("اینجا امضا کنید", width / 2f, height / 2f, hintPaint)
        }
        for (path in strokes) canvas.drawPath(path, inkPaint)
        current?.let { canvas.drawPath(it, inkPaint) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // تا انگشت از لمس برگردد، والدِ اسکرول (ScrollView/Drawer) دست نزند.
                parent?.requestDisallowInterceptTouchEvent(true)
                current = Path().apply { moveTo(x, y) }
                lastX = x
                lastY = y
                pointCount = 1
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // A MOVE with no DOWN is ignored but still consumed.
                val path = current ?: return true
                // The previous point is the control and the midpoint is the end, which smooths the
                // line; e.g. last (10,10) and new (20,30) give a curve ending at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f)
                lastX = x
                lastY = y
                pointCount++
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current?.apply {
                    // Closes the half-segment gap the midpoint curves leave before the finger's
                    // last position.
                    lineTo(x, y)
                    // Strokes under MIN_POINTS samples, counting the DOWN, are taps and are
                    // discarded.
                    if (pointCount >= MIN_POINTS) strokes.add(this)
                }
                current = null
                invalidate()
                // Fires on every UP or CANCEL, even when the stroke was discarded; DOWN and MOVE
                // never notify.
                onChanged?.invoke()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * خط‌های امضا را روی زمینهٔ سفید به یک Bitmap برمی‌گرداند؛ اگر عرض بیشتر از MAX_EXPORT_WIDTH باشد کوچک می‌شود.
     */
    fun exportBitmap(): Bitmap {
        // Width and height are 0 before layout, and createBitmap rejects zero sizes.
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        // Only committed strokes are exported; a stroke still being drawn is left out.
        for (path in strokes) c.drawPath(path, inkPaint)
        return if (w > MAX_EXPORT_WIDTH) {
            // Keeps the aspect ratio; e.g. 1400×400 becomes 700×200, and a very short height stays
            // at least 1.
            val newH = (h * (MAX_EXPORT_WIDTH.toFloat() / w)).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bmp, MAX_EXPORT_WIDTH, newH, true)
        } else bmp
    }

    private companion object {
        const val MIN_POINTS = 6
        const val MAX_EXPORT_WIDTH = 700
    }
}
