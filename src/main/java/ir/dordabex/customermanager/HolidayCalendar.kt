package ir.dordabex.customermanager

import android.content.Context
import java.util.Calendar

/**
 * تعطیلات رسمی ایران برای هر سال شمسی: مناسبت‌های ثابت شمسی و
 * مناسبت‌های قمری که با تقویم قمری محاسباتی به شمسی نگاشته می‌شوند.
 */
object HolidayCalendar {

    data class DayInfo(
        val titles: List<String>,
        val isFriday: Boolean,
        /** True when any matching entry is a computed lunar date. */
        val approximate: Boolean
    ) {
        /** True when the day has at least one holiday title; a Friday
         *  alone does not count. */
        val isOfficialHoliday: Boolean get() = titles.isNotEmpty()

        /**
         * Unlike isOfficialHoliday, a plain Friday counts here.
         */
        val isHoliday: Boolean get() = isFriday || titles.isNotEmpty()
    }

    private data class Entry(
        val month: Int,
        val day: Int,
        val title: String,
        /** True for lunar dates computed arithmetically, which may differ
         *  by a day from the officially announced date. */
        val approximate: Boolean
    )

    /** Fixed solar-calendar holidays (month, day). */
    private val solarFixed = listOf(
        Entry(1, 1, "نوروز", false),
        Entry(1, 2, "نوروز", false),
        Entry(1, 3, "نوروز", false),
        Entry(1, 4, "نوروز", false),
        Entry(1, 12, "روز جمهوری اسلامی", false),
        Entry(1, 13, "روز طبیعت", false),
        Entry(3, 14, "رحلت امام خمینی", false),
        Entry(3, 15, "قیام ۱۵ خرداد", false),
        Entry(11, 22, "پیروزی انقلاب اسلامی", false),
        Entry(12, 29, "ملی شدن صنعت نفت", false)
    )

    /** Lunar holidays as (Hijri month, day, title). */
    private val lunarHolidays = listOf(
        Triple(1, 9, "تاسوعا"),
        Triple(1, 10, "عاشورا"),
        Triple(2, 20, "اربعین"),
        Triple(2, 28, "رحلت پیامبر و شهادت امام حسن"),
        Triple(2, 29, "شهادت امام رضا"),
        Triple(3, 8, "شهادت امام حسن عسکری"),
        Triple(3, 17, "میلاد پیامبر و امام صادق"),
        Triple(6, 3, "شهادت حضرت فاطمه"),
        Triple(7, 13, "ولادت امام علی"),
        Triple(7, 27, "مبعث"),
        Triple(8, 15, "نیمه شعبان"),
        Triple(9, 21, "شهادت امام علی"),
        Triple(10, 1, "عید فطر"),
        Triple(10, 2, "عید فطر"),
        Triple(10, 25, "شهادت امام صادق"),
        Triple(12, 10, "عید قربان"),
        Triple(12, 18, "عید غدیر")
    )

    /**
     * Keyed by Jalali year and never evicted. It is only read or written under its own lock in
     * entriesForYear.
     */
    private val computedCache = HashMap<Int, List<Entry>>()

    /** Holiday info for the day containing [timeMillis]. */
    fun infoFor(context: Context, timeMillis: Long): DayInfo {
        /**
         * Uses the device default time zone, so the calendar day that timeMillis falls on depends
         * on it.
         */
        val cal = Calendar.getInstance().apply { timeInMillis = timeMillis }
        val jalali = PersianDateUtils.gregorianToJalali(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        return infoFor(context, jalali.year, jalali.month, jalali.day)
    }

    /** Holiday info for one Jalali date. */
    fun infoFor(context: Context, jy: Int, jm: Int, jd: Int): DayInfo {
        val (gy, gm, gd) = PersianDateUtils.jalaliToGregorian(jy, jm, jd)
        val cal = Calendar.getInstance().apply {
            // clear() drops the current time of day so only the date decides the weekday. set
            // takes a zero-based month.
            clear()
            set(gy, gm - 1, gd)
        }
        val isFriday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
        val matching = entriesForYear(context, jy)
            .filter { it.month == jm && it.day == jd }
        val titles = matching
            .map { it.title }
            .distinct()
        return DayInfo(
            titles = titles,
            isFriday = isFriday,
            approximate = matching.any { it.approximate }
        )
    }

    private fun entriesForYear(context: Context, jy: Int): List<Entry> = entriesForYear(jy)

    /**
     * The lock is held while a year is computed, so each year is built once even when several
     * threads call this.
     */
    private fun entriesForYear(jy: Int): List<Entry> = synchronized(computedCache) {
        computedCache.getOrPut(jy) {
            val entries = mutableListOf<Entry>()
            entries += solarFixed
            entries += computeLunar(jy)
            entries
        }
    }

    /** (month, day) pairs of the holidays in Jalali year [jy]. */
    internal fun officialHolidays(jy: Int): Set<Pair<Int, Int>> =
        entriesForYear(jy).map { it.month to it.day }.toSet()

    /** Maps the lunar holidays of the Hijri years overlapping Jalali
     *  year [jy] to Jalali dates using the arithmetic Islamic calendar. */
    private fun computeLunar(jy: Int): List<Entry> {
        // Hijri years run about 33 to every 32 solar years. For jy = 1403 this gives 1402 * 33 /
        // 32 = 1445, so Hijri years 1445 to 1447 are scanned.
        val firstYear = (jy - 1) * 33 / 32

        val out = mutableListOf<Entry>()
        var ih = firstYear
        while (ih <= firstYear + 2) {
            for ((hm, hd, title) in lunarHolidays) {
                val jdn = islamicToJdn(ih, hm, hd)
                val (gy, gm, gd) = jdnToGregorian(jdn)
                val pg = PersianDateUtils.gregorianToJalali(gy, gm, gd)
                // Dates outside jy are dropped. The lunar year is shorter, so one title can fall
                // twice in the same Jalali year, and both are kept.
                if (pg.year == jy) {
                    out += Entry(pg.month, pg.day, title, true)
                }
            }
            ih++
        }
        return out
    }

    /** Julian day number of a date in the arithmetic Islamic calendar. */
    internal fun islamicToJdn(y: Int, m: Int, d: Int): Long =
        d + ((m - 1) * 59L + 1L) / 2 +
            (y - 1L) * 354 +
            (y * 11L + 3L) / 30 +
            1948439L

    /** Gregorian (year, month, day) of a Julian day number. */
    internal fun jdnToGregorian(jdn: Long): Triple<Int, Int, Int> {
        // Integer day-number to Gregorian conversion over a March-based year. For example, JDN
        // 2451545 gives 2000-01-01.
        val a = jdn + 32044
        val b = (4 * a + 3) / 146097
        val c = a - 146097 * b / 4
        val d = (4 * c + 3) / 1461
        val e = c - 1461 * d / 4
        val m = (5 * e + 2) / 153
        val day = (e - (153 * m + 2) / 5 + 1).toInt()
        val year = (100 * b + d - 4800 + m / 10).toInt()
        // m counts months from March, so m of 10 or 11 becomes January or February, and m / 10
        // adds one to the year.
        val month = (3 + m - 12 * (m / 10)).toInt()
        return Triple(year, month, day)
    }
}
