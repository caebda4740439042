/*
 * Converts between Gregorian and Jalali (Persian) calendar dates with integer arithmetic and
 * renders timestamps as strings with Persian digits. The formatters read year, month, day and time
 * from a Calendar in the device's default time zone, pass the Gregorian date to gregorianToJalali,
 * and convert the numbers with toPersianDigits. formatWithDayName adds a weekday name and a month
 * name from monthNames. The object holds no mutable state, so calls can come in any order.
 */
package ir.dordabex.customermanager

import java.util.Calendar

object PersianDateUtils {

    private val persianDigits = charArrayOf('۰','۱','۲','۳','۴','۵','۶','۷','۸','۹')

    fun toPersianDigits(input: String): String = buildString {
        for (c in input) {
            val code = c.code
            // Codes 48..57 are the ASCII digits, so code - 48 indexes the matching Persian digit;
            // every other character passes through unchanged.
            append(if (code in 48..57) persianDigits[code - 48] else c)
        }
    }

    fun toEnglishDigits(input: String): String = buildString {
        for (c in input) {
            // Only the digits in persianDigits are mapped back; Arabic-Indic digits and every
            // other character are kept as they are.
            val idx = persianDigits.indexOf(c)
            if (idx >= 0) append(idx.toString()) else append(c)
        }
    }

    data class JalaliDate(val year: Int, val month: Int, val day: Int)

    fun gregorianToJalali(gYear: Int, gMonth: Int, gDay: Int): JalaliDate {
        val gdm = intArrayOf(0,31,59,90,120,151,181,212,243,273,304,334)
        val gy2 = gYear
        /**
         * Counts days from a fixed epoch, adding one day after February in a Gregorian leap year.
         * Example: 2024-03-20 gives 154760 + 106 - 5 + 2 + 59 + 19 + 1 - 79 = 154863.
         */
        val days = (365 * (gy2 - 1600) + ((gy2 - 1597) / 4) - ((gy2 - 1501) / 100)
            + ((gy2 - 1201) / 400)) + gdm[gMonth - 1] + (gDay - 1) + (if (gMonth > 2 && (gy2 % 4 == 0 && gy2 % 100 != 0 || gy2 % 400 == 0)) 1 else 0) - 79

        /**
         * Each cc adds 33 years and each 1461-day block adds four; 154863 gives cc 12, rem 10227
         * and seven blocks, so jy = 979 + 396 + 28 = 1403 with rem2 0, which becomes 1403/1/1.
         */
        val cc = days / 12053
        val rem = days % 12053
        var jy = 979 + 33 * cc + 4 * (rem / 1461)
        var rem2 = rem % 1461
        /**
         * Past the first 366 days of a block, one day is dropped so the remaining years are
         * counted as 365 days each.
         */
        if (rem2 >= 366) { rem2 -= 1; jy += rem2 / 365; rem2 %= 365 }
        val jdm = intArrayOf(31,31,31,31,31,31,30,30,30,30,30,29)
        var jm = 0
        /**
         * The loop stops at index 11, so any leftover days stay in the last month.
         */
        while (jm < 11 && rem2 >= jdm[jm]) { rem2 -= jdm[jm]; jm++ }
        return JalaliDate(jy, jm + 1, rem2 + 1)
    }

    fun jalaliToGregorian(jy: Int, jm: Int, jd: Int): Triple<Int, Int, Int> {
        // Reverses gregorianToJalali: 1403/1/1 gives 154760 + 96 + 7 = 154863, and adding the 79
        // below makes total 154942.
        val days = 365 * (jy - 979) + ((jy - 979) / 33) * 8 + (((jy - 979) % 33 + 3) / 4)
        val jdm = intArrayOf(31,31,31,31,31,31,30,30,30,30,30,29)
        var total = days
        for (m in 0 until jm - 1) total += jdm[m]
        total += jd - 1 + 79

        // Peels off 400-year, 100-year and 4-year blocks; 154942 gives gy 2000, then 2024 with rem
        // 79.
        var gy = 1600 + 400 * (total / 146097)
        var rem = total % 146097
        if (rem >= 36525) { rem -= 1; gy += 100 * (rem / 36524); rem %= 36524; if (rem >= 365) rem += 1 }
        gy += 4 * (rem / 1461)
        rem %= 1461
        if (rem >= 366) { rem -= 1; gy += rem / 365; rem %= 365 }

        val gdm = intArrayOf(31,29,31,30,31,30,31,31,30,31,30,31)
        var gm = 0
        // February counts 28 days unless gy is a Gregorian leap year; 2024 keeps 29, so 79 - 31 -
        // 29 = 19 leaves day 20 of month 3.
        while (gm < 12 && rem >= (if (gm == 1 && (gy % 4 != 0 || gy % 100 == 0) && gy % 400 != 0) 28 else gdm[gm])) {
            rem -= if (gm == 1 && (gy % 4 != 0 || gy % 100 == 0) && gy % 400 != 0) 28 else gdm[gm]
            gm++
        }
        return Triple(gy, gm + 1, rem + 1)
    }

    fun format(timeMillis: Long): String {
        // A zero or negative timestamp gives an empty string instead of a date.
        if (timeMillis <= 0) return ""
        val cal = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        val jalali = gregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        return toPersianDigits("%04d/%02d/%02d".format(jalali.year, jalali.month, jalali.day))
    }

    fun formatWithTime(timeMillis: Long): String {
        if (timeMillis <= 0) return ""
        val cal = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        val datePart = format(timeMillis)
        val timePart = "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        return "$datePart - ${toPersianDigits(timePart)}"
    }

    fun formatTimeOnly(timeMillis: Long): String {
        // Unlike format, there is no guard here, so zero or negative timestamps are still rendered
        // as a time.
        val cal = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        return toPersianDigits("%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
    }

    fun dayOfWeekName(timeMillis: Long): String {
        val cal = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SATURDAY -> "شنبه"; Calendar.SUNDAY -> "یک\u200cشنبه"; Calendar.MONDAY -> "دوشنبه"
            Calendar.TUESDAY -> "سه\u200cشنبه"; Calendar.WEDNESDAY -> "چهارشنبه"
            Calendar.THURSDAY -> "پنج\u200cشنبه"
            else -> "جمعه"
        }
    }

    fun formatWithDayName(timeMillis: Long): String {
        val cal = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        val jalali = gregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val dayName = dayOfWeekName(timeMillis)
        // Jalali months run 1..12, so month - 1 indexes monthNames.
        val monthName = monthNames[jalali.month - 1]
        return "$dayName ${toPersianDigits(jalali.day.toString())} $monthName ${toPersianDigits(jalali.year.toString())}"
    }

    val monthNames = arrayOf(
        "فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور",
        "مهر","آبان","آذر","دی","بهمن","اسفند"
    )
}
