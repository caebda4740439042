package ir.dordabex.customermanager

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Calendar

/**
 * نوار افقیِ روزها برای انتخاب سریع یک روز (چند روز گذشته تا روزهای آینده).
 * هر مربع نام روز فارسی، شمارهٔ روز جلالی و ماه را نشان می‌دهد و روزی که نوبت فعال
 * دارد با یک کنتور مشخص می‌شود. لمس هر مربع آن روز را انتخاب می‌کند.
 *
 * درون یک [HorizontalScrollView] در جهت راست‌به‌چپ؛ پس از بارگذاری، روزِ انتخاب‌شده
 * در وسط دیده می‌شود.
 */
class AppointmentDayStrip(
    private val activity: AppCompatActivity,
    private val daysBack: Int = 7,
    private val daysAhead: Int = 60,
    private val onSelect: (dayStart: Long) -> Unit
) {
    /**
     * Fixed at construction; the "today" label and past-day dimming stay relative to this value.
     */
    private val today: Long = startOfDay(System.currentTimeMillis())
    /**
     * The range is inclusive. With the defaults that is 7 past days, today and 60 ahead, giving 68
     * cards. Each value is a local-midnight timestamp.
     */
    private val days: List<Long> = (-daysBack..daysAhead).map { addDays(today, it) }
    /**
     * Keys are startOfDay values, so any lookup must normalise first, as select does.
     */
    private val cards = HashMap<Long, Card>()
    private var selected: Long = today

    /** اطلاعات تعطیلی هر روز. */
    private val holidays = HashMap<Long, ir.dordabex.customermanager.HolidayCalendar.DayInfo>()

    private val scroll = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        // محتوا بیرون پدّینگ اسکرول هم ترسیم شود
        clipToPadding = false
    }

    /** ریشهٔ نما. */
    val view: View = scroll

    /**
     * The observed range ends at the start of the day after the last card, because the query's end
     * bound is exclusive.
     */
    init {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(4), dp(10), dp(4), dp(6))
        }
        for (d in days) {
            val card = buildCard(d); cards[d] = card
            row.addView(card.root)
        }
        scroll.addView(row)
        paintAll()
        // Posted so the row has been laid out before the card positions are read.
        scroll.post { centerOn(selected, animate = false) }

        // کنتور نوبت‌های فعالِ هر روز
        AppDatabase.getInstance(activity).appointmentDao()
            .observeActiveTimesBetween(days.first(), addDays(days.last(), 1))
            .observe(activity) { updateCounts(it) }
    }

    /** آیا این روز تعطیل است؟ */
    private fun isHoliday(day: Long): Boolean = holidays[day]?.isHoliday == true

    /** انتخاب از بیرون. */
    fun select(timeMillis: Long) {
        // A time outside the strip still becomes the selection, so then no card shows as selected.
        selected = startOfDay(timeMillis)
        paintAll()
        // روز خارج از بازهٔ نمایش مربع ندارد → فقط انتخاب ثبت می‌شود
        if (cards.containsKey(selected)) centerOn(selected, animate = true)
    }

    // ---------- ساخت ----------

    /** یک مربع روز + بدنهٔ داخلی (برای رنگ‌آمیزی) + برچسب کنتور + ریشه برای وسط‌چین. */
    private class Card(
        val root: FrameLayout,   // کانتینر اصلی (بدنه + بج)
        val box: LinearLayout,   // بدنهٔ داخلی شکل/پس‌زمینه (برای رنگ‌آمیزی)
        val texts: List<TextView>,
        val badge: TextView
    )

    private fun buildCard(day: Long): Card {
        val root = FrameLayout(activity).apply {
            val lp = LinearLayout.LayoutParams(dp(78), dp(96)).apply {
                marginStart = dp(5); marginEnd = dp(5)
            }
            layoutParams = lp
            // بج روی لبهٔ کارت بدون بریده‌شدن بماند
            clipChildren = false
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { topMargin = dp(8) }
            isClickable = true; isFocusable = true
            // تعطیلی: نمایش توضیح با لمس طولانی
            setOnLongClickListener {
                val h = holidays[day]
                if (h?.isHoliday == true) {
                    GlassDialog.showMessage(
                        activity,
                        PersianDateUtils.formatWithDayName(day),
                        ir.dordabex.customermanager.HolidayLabel.detail(h)
                    )
                    // Returning false for a non-holiday leaves the long press unconsumed.
                    true
                } else false
            }
            setOnClickListener {
                selected = day
                paintAll()
                centerOn(day, animate = true)
                onSelect(day)
            }
        }
        val date = jalali(day)
        /**
         * Filled while building, before the paintAll in init, which reads it to colour holidays.
         */
        holidays[day] = ir.dordabex.customermanager.HolidayCalendar.infoFor(activity, day)
        // نام روز
        val tvDow = TextView(activity).apply {
            text = if (day == today) "امروز" else PersianDateUtils.dayOfWeekName(day)
            textSize = 12f; gravity = Gravity.CENTER
        }
        // شمارهٔ روز
        val tvDay = TextView(activity).apply {
            text = PersianDateUtils.toPersianDigits(date.day.toString())
            textSize = 20f; gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
        }
        // ماه
        val tvMonth = TextView(activity).apply {
            // The Jalali month is 1-based, while the name list is 0-based.
            text = PersianDateUtils.monthNames[date.month - 1]
            textSize = 11f; gravity = Gravity.CENTER
        }
        box.addView(tvDow); box.addView(tvDay); box.addView(tvMonth)

        // کنتورِ روی لبهٔ مربع — بالا-ابتدا
        val badge = TextView(activity).apply {
            textSize = 11f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            minWidth = dp(22); minHeight = dp(22)
            setPadding(dp(5), 0, dp(5), 0)
            background = GradientDrawable().apply {
                cornerRadius = dp(11).toFloat()
                setColor(color(R.color.asa_accent))
            }
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(22),
                Gravity.TOP or Gravity.START
            )
            // Hidden until updateCounts sees at least one active appointment for the day.
            visibility = View.GONE
            elevation = dp(2).toFloat()
        }

        root.addView(box)
        root.addView(badge)
        return Card(root, box, listOf(tvDow, tvDay, tvMonth), badge)
    }

    // ---------- رنگ‌آمیزی ----------

    private fun paintAll() {
        for ((day, card) in cards) {
            val sel = day == selected
            val past = day < today
            card.box.background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(color(R.color.asa_surface_elevated))
                // انتخاب: رنگ تأکیدی + ضخیم‌تر؛ در غیر اینصورت حاشیهٔ نازک
                setStroke(
                    dp(if (sel) 2 else 1),
                    color(if (sel) R.color.asa_accent else R.color.asa_border)
                )
            }
            val holiday = isHoliday(day)
            val primaryColor = color(when {
                sel -> R.color.asa_accent
                holiday -> R.color.asa_holiday
                else -> R.color.asa_text_primary
            })
            val secondaryColor = color(when {
                sel -> R.color.asa_accent
                holiday -> R.color.asa_holiday
                else -> R.color.asa_text_secondary
            })
            card.texts[0].setTextColor(secondaryColor)
            // عددِ روز: بزرگ‌تر و پُررنگ نسبت به نام روز/ماه
            card.texts[1].setTextColor(primaryColor)
            card.texts[2].setTextColor(secondaryColor)
            // A selected past day keeps full opacity.
            card.box.alpha = if (past && !sel) 0.55f else 1f   // روزهای گذشته کم‌رنگ‌تر
        }
    }

    private fun updateCounts(times: List<Long>) {
        val map = HashMap<Long, Int>()
        // Several times on one day collapse to one key: bookings at 09:00 and 15:00 give a badge
        // of 2. Days with none are hidden again, which clears stale counts.
        for (t in times) { val d = startOfDay(t); map[d] = (map[d] ?: 0) + 1 }
        for ((day, card) in cards) {
            val n = map[day] ?: 0
            card.badge.visibility = if (n > 0) View.VISIBLE else View.GONE
            card.badge.text = PersianDateUtils.toPersianDigits(n.toString())
        }
    }

    // ---------- اسکرول ----------

    /**
     * روز داده‌شده را در وسط نما قرار می‌دهد. اندازه‌گیری داخل post انجام می‌شود
     * تا طرح‌بندی انجام شده باشد.
     */
    private fun centerOn(dayStart: Long, animate: Boolean) {
        // Days outside the strip have no card and are ignored.
        val card = cards[dayStart] ?: return
        scroll.post {
            // Scrolls so the card's centre meets the viewport's centre. With left 1000, width 200
            // and viewport 1000, x = 600, which shows 600–1600 with the card's centre at 1100.
            val x = card.root.left - (scroll.width - card.root.width) / 2
            if (animate) scroll.smoothScrollTo(x, 0) else scroll.scrollTo(x, 0)
        }
    }

    // ---------- ابزار ----------

    private fun jalali(time: Long): PersianDateUtils.JalaliDate {
        val c = Calendar.getInstance(); c.timeInMillis = time
        return PersianDateUtils.gregorianToJalali(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun color(resId: Int): Int = ContextCompat.getColor(activity, resId)
    /**
     * Fractional pixels are truncated.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

    companion object {
        // Uses the device's default time zone, so days start at local midnight.
        fun startOfDay(time: Long): Long {
            val c = Calendar.getInstance(); c.timeInMillis = time
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        fun addDays(dayStart: Long, n: Int): Long {
            val c = Calendar.getInstance(); c.timeInMillis = dayStart
            // Adding calendar days rather than 24 hours keeps the result at local midnight across
            // daylight-saving changes and year ends.
            c.add(Calendar.DAY_OF_YEAR, n)
            return c.timeInMillis
        }
    }
}
