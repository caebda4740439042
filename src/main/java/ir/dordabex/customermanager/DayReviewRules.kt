package ir.dordabex.customermanager

import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * منطق مرور روزانه با تقویم جلالی، بدون وابستگی اندرویدی.
 */
object DayReviewRules {

    const val FINANCE_PENDING_TEXT =
        "مبلغ‌ها هنوز از سرور دریافت نشده‌اند (پس از تغییر نقش). اینترنت را وصل کنید و " +
            "از «منو ← حساب تعمیرگاه ← همگام‌سازی همین حالا» استفاده کنید."

    data class Entry(val at: Long, val total: Long, val manual: Boolean)

    /**
     * Midnight in the device's default time zone. Every day key in this object comes from here, so
     * the same day always compares equal as a Long.
     */
    fun startOfDay(t: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = t }
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Steps by calendar days, not 24-hour blocks, so a DST change keeps the time of day. It also
     * crosses year ends.
     */
    fun addDays(dayStart: Long, n: Int): Long {
        val c = Calendar.getInstance().apply { timeInMillis = dayStart }
        c.add(Calendar.DAY_OF_YEAR, n)
        return c.timeInMillis
    }

    /** شنبه = شروع هفتهٔ جلالی */
    fun weekStart(t: Long): Long {
        val d = startOfDay(t)
        val w = Calendar.getInstance().apply { timeInMillis = d }.get(Calendar.DAY_OF_WEEK)
        // Java: شنبه=۷/جمعه=۶ ← تا شنبه (۰)
        val toSat = w % 7
        return addDays(d, -toSat)
    }

    /** ۷ روز هفتهٔ شامل t (شنبه → جمعه) */
    fun weekDays(t: Long): List<Long> {
        val s = weekStart(t)
        return (0..6).map { addDays(s, it) }
    }

    /** آیا روز انتخاب‌شده بعد از امروز است (فردا و بعد‌تر) */
    fun isFuture(day: Long, today: Long): Boolean =
        startOfDay(day) > startOfDay(today)

    /**
     * جابه‌جایی هفتگی: delta هفته (مثلاً -1 = هفتهٔ قبل).
     * سقف زمانی در امروز (هفتهٔ آینده و روزهای بعد از امروز در نظر گرفته نمی‌شوند).
     */
    fun shiftWeek(selected: Long, deltaWeeks: Int, today: Long): Long {
        val todayStart = startOfDay(today)
        val base = startOfDay(selected)
        // For example, deltaWeeks = -1 keeps the weekday and moves 7 days back.
        var target = addDays(base, deltaWeeks * 7)
        // اگر هفتهٔ مقصد آینده شد یا بعد از امروز خروجی داد → سقف بر امروز
        if (weekStart(target) > weekStart(todayStart) || target > todayStart) {
            target = todayStart
        }
        return target
    }

    /** می‌توان فلش «هفتهٔ بعد» را فعال کرد؟ (فقط به‌سمت امروز/گذشته) */
    fun canGoNextWeek(selected: Long, today: Long): Boolean =
        weekStart(selected) < weekStart(today)

    /** مجموع قابل‌نمایش هفتگی: فقط مجموع‌های مثبت */
    fun sumRecorded(totals: List<Long>) =
        totals.filter { it > 0L }.sum()

    fun isToday(day: Long, today: Long) =
        startOfDay(day) == startOfDay(today)

    /** شمارش تحویل‌ها به تفکیک شروع روز؛ زمان‌های صفر یا منفی نادیده گرفته می‌شوند */
    fun countsByDay(deliveredAt: List<Long>): Map<Long, Int> {
        val out = HashMap<Long, Int>()
        deliveredAt.forEach { t ->
            if (t > 0) {
                val d = startOfDay(t)
                // Keys are startOfDay values, so they match the entries of weekDays and monthCells
                // directly.
                out[d] = (out[d] ?: 0) + 1
            }
        }
        return out
    }

    /** طول ماه جلالی */
    fun jalaliMonthLength(jy: Int, jm: Int): Int {
        if (jm in 1..6) return 31
        if (jm in 7..11) return 30
        // Month 12 has 30 days only in a leap year. Only then does 30/12 round-trip to itself;
        // otherwise it comes back as another date.
        val g = PersianDateUtils.jalaliToGregorian(jy, 12, 30)
        val j = PersianDateUtils.gregorianToJalali(g.first, g.second, g.third)
        return if (j.year == jy && j.month == 12 && j.day == 30) 30 else 29
    }

    /** شروع ماه جلالی به میلی‌ثانیه (منطقهٔ زمانی دستگاه) */
    fun jalaliMonthStart(jy: Int, jm: Int): Long {
        val g = PersianDateUtils.jalaliToGregorian(jy, jm, 1)
        val c = Calendar.getInstance().apply {
            // clear() zeroes milliseconds and the other fields, so the result is exact midnight.
            // Calendar months are 0-based, hence the -1.
            clear()
            set(g.first, g.second - 1, g.third, 0, 0, 0)
        }
        return c.timeInMillis
    }

    /** ستون روز اول ماه از شنبه: شنبه=0 … جمعه=6 */
    fun firstColumn(jy: Int, jm: Int): Int {
        val s = jalaliMonthStart(jy, jm)
        val dow = Calendar.getInstance().apply { timeInMillis = s }.get(Calendar.DAY_OF_WEEK)
        // Gregorian Sunday=1..Saturday=7 → offset to شنبه-based
        return dow % 7
    }

    /** (jy, jm) → جابه‌جایی ماه به اندازهٔ delta بر پایهٔ شمارهٔ مطلق ماه */
    fun shiftMonth(jy: Int, jm: Int, delta: Int): Pair<Int, Int> {
        // Counting absolute months avoids year-carry logic. For example, 1402/12 with +1 gives
        // 1402*12+11+1 = 1403*12, which is (1403, 1).
        val abs = jy * 12 + (jm - 1) + delta
        return (abs / 12) to ((abs % 12) + 1)
    }

    /**
     * شبکهٔ یک ماه جلالی: null = خانهٔ خالی (قبل ماه)، بقیه = شروع روز (میلی‌ثانیه).
     */
    fun monthCells(jy: Int, jm: Int): List<Long?> {
        val out = ArrayList<Long?>()
        // Padding goes only before the first day, never after, so the list size is firstColumn
        // plus the month length.
        repeat(firstColumn(jy, jm)) { out += null }
        val s = jalaliMonthStart(jy, jm)
        val len = jalaliMonthLength(jy, jm)
        for (i in 0 until len) out += addDays(s, i)
        return out
    }

    fun monthTitle(jy: Int, jm: Int) =
        "${PersianDateUtils.monthNames[jm - 1]} ${PersianDateUtils.toPersianDigits(jy.toString())}"

    /** عنوان روز: «نام هفته‌روز + روز + ماه» جلالی */
    fun dayTitle(day: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = day }
        // Calendar.MONTH is 0-based.
        val j = PersianDateUtils.gregorianToJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        return "${PersianDateUtils.dayOfWeekName(day)} ${PersianDateUtils.toPersianDigits(j.day.toString())} ${PersianDateUtils.monthNames[j.month - 1]}"
    }

    fun carsText(n: Int) = "${PersianDateUtils.toPersianDigits(n.toString())} خودرو"

    fun amountText(toman: Long) =
        PersianDateUtils.toPersianDigits(
            NumberFormat.getInstance(Locale.US).format(toman).replace(",", "٬"),
        )

    /** رکوردهای همان روز — جدیدتر بالا؛ با زمان برابر، سابقه‌های دستی بعد */
    fun forDay(entries: List<Entry>, dayStart: Long): List<Entry> {
        // The end is the next day's start and is exclusive. It uses addDays, so a 23- or 25-hour
        // day is still fully covered.
        val end = addDays(startOfDay(dayStart), 1)
        return entries.filter { it.at >= startOfDay(dayStart) && it.at < end }
            .sortedWith(compareByDescending<Entry> { it.at }.thenBy { it.manual })
    }

    fun badge(manual: Boolean) = if (manual) "سابقه‌ی ثبت‌شده" else "تحویل داده شد"

    /** پیام FINANCE_PENDING_TEXT فقط وقتی مبلغ نمایش داده می‌شود */
    fun financePending(showMoney: Boolean, financeIncomplete: Boolean, resetPending: Boolean) =
        showMoney && (financeIncomplete || resetPending)

    /**
     * A zero or negative total counts as unrecorded, which matches what sumRecorded leaves out.
     */
    fun isUnrecorded(total: Long) = total <= 0L
    fun showMoney(limited: Boolean) = !limited
    fun showTime(manual: Boolean) = !manual
}
