/*
 * Turns a free-text time expression into a half-open millisecond range on the Persian (Jalali)
 * calendar, and splits ranges into month or Saturday-start week buckets. resolve normalizes the
 * text and tries the fixed keywords first, then the last_N_unit pattern, then a head:body form
 * sent to the month, months, year, date or dates parser. Parsers reject bad input by throwing
 * BadExpr through need, and resolve turns that into Result.Error. All arithmetic uses
 * java.util.Calendar in the default time zone, with PersianDateUtils converting Jalali and
 * Gregorian dates, so every boundary is a local midnight.
 */
package ir.dordabex.customermanager

import java.util.Calendar

/**
 * تبدیل «عبارت زمانی» به یک بازهٔ زمانی دقیق بر پایهٔ تقویم شمسی (PersianDateUtils).
 * تبدیل تقویمی را این کلاس انجام می‌دهد، نه مدل زبان.
 */
object AiDateResolver {

    /** حداکثر تعداد باکت در هیستوگرام */
    const val MAX_BUCKETS = 24

    /** محدودیت عددِ «last_N_unit» */
    private const val MAX_DAYS = 3650
    /**
     * Each unit has its own cap, and all three caps cover about ten years.
     */
    private const val MAX_WEEKS = 520
    private const val MAX_MONTHS = 120

    /** محدودهٔ پذیرفتنیِ سال شمسی */
    private const val MIN_YEAR = 1300
    /**
     * Calendar years above this bound are rejected with a hint when they look Gregorian (over
     * 1800).
     */
    private const val MAX_YEAR = 1500

    /**
     * Callers must tell success from failure by type. An Error with future set means the text
     * parsed but names a period that starts after now.
     */
    sealed class Result {
        data class Ok(val range: Range) : Result()

        /**
         * خطای عبارتِ زمانی.
         * future = بازهٔ صریحِ خواسته‌شده هنوز آغاز نشده است.
         */
        data class Error(val message: String, val future: Boolean = false) : Result()
    }

    /** یک بازهٔ نیمه‌باز ‎[start, endExclusive)‎ با برچسبِ نمایشی فارسی */
    data class Range(val start: Long, val endExclusive: Long, val label: String)

    /**
     * `now` is the reference instant in epoch milliseconds. Every relative keyword and every
     * year-less month is measured from it.
     */
    fun resolve(expr: String, now: Long): Result {
        val e = normalize(expr)
        if (e.isEmpty()) return err("عبارت زمان خالی است.")
        /**
         * The error text quotes the caller's own trimmed input rather than the normalized form, so
         * the user sees what they typed.
         */
        val unknown = "عبارت زمان «${expr.trim()}» قابل فهم نیست."

        try {
            when (e) {
                "today" -> return day(now, 0, "امروز")
                "yesterday" -> return day(now, -1, "دیروز")
                "this_week" -> return week(now, 0, "این هفته")
                "last_week" -> return week(now, -1, "هفته گذشته")
                "this_month" -> return monthRel(now, 0, "ماه جاری")
                "last_month" -> return monthRel(now, -1, "ماه گذشته")
                "this_year" -> return yearRel(now, 0, "امسال")
                "last_year" -> return yearRel(now, -1, "سال گذشته")
                "all" -> return ok(Range(0L, Long.MAX_VALUE, "کل سوابق"))
            }

            // This is tried before the colon split because last_N forms have no colon. The regex
            // caps the number at four digits, so toInt cannot overflow, and lastNRange enforces
            // the real limits.
            val rel = lastN.matchEntire(e)
            if (rel != null) {
                return lastNRange(rel.groupValues[1].toInt(), rel.groupValues[2], now)
            }

            // Only the first colon separates head from body. Any later colons stay in the body and
            // make its parser fail.
            val ci = e.indexOf(':')
            if (ci < 0) return err(unknown)
            val head = e.substring(0, ci)
            val body = e.substring(ci + 1)
            if (head.isEmpty() || body.isEmpty()) return err(unknown)

            // An unknown head yields null, which falls through to the generic not-understood
            // error.
            val result = when (head) {
                "month" -> singleMonth(body, now)
                "months" -> monthSpan(body, now)
                "year" -> singleYear(body)
                "date" -> singleDate(body)
                "dates" -> dateSpan(body)
                else -> null
            } ?: return err(unknown)

            // بازه‌ی صریحی که هنوز آغاز نشده، داده‌ای ندارد.
            if (result is Result.Ok
                    && result.range.start > now
                    && head in EXPLICIT_HEADS) {
                // Only explicit heads reach this check. Relative keywords and year-less months are
                // built from now and so never begin in the future; for example, "year:1500"
                // returns this error with future = true.
                return Result.Error(
                        "بازه\u200cی «${result.range.label}» هنوز نرسیده است؛ برای آینده داده\u200cای وجود ندارد.",
                        future = true)
            }
            return result
        } catch (b: BadExpr) {
            // BadExpr always carries a message from need or a throw site. The fallback only guards
            // the nullable Exception.message.
            return err(b.message ?: "عبارت زمان نامعتبر است.")
        }
    }

    /** سرنام‌های صریح سال/ماه/تاریخ */
    private val EXPLICIT_HEADS = setOf("month", "months", "year", "date", "dates")

    /** خطای داخلی تجزیهٔ عبارت */
    private class BadExpr(message: String) : Exception(message)

    // ─── بازه‌های تقویمی ────────────────────────────────────────────

    private val lastN = Regex("""^last_(\d{1,4})_(day|days|week|weeks|month|months)$""")
    /**
     * The year must be four digits, and "/" and "-" may be mixed. The same pattern in the body
     * rejects forms such as 1404/7.
     */
    private val dateRx = Regex("""^(\d{4})[/-](\d{1,2})[/-](\d{1,2})$""")

    /**
     * Day boundaries come from Calendar.add, not 24-hour arithmetic, so a range spans exactly one
     * calendar day even across a clock change.
     */
    private fun day(now: Long, offsetDays: Int, title: String): Result {
        val s = addDays(startOfDay(now), offsetDays)
        return ok(Range(s, addDays(s, 1), "$title (${dayLabel(s)})"))
    }

    /** هفتهٔ شنبه–جمعه */
    private fun week(now: Long, offsetWeeks: Int, title: String): Result {
        // The label shows the last day of the week, one day before the exclusive end. Offset −1
        // moves the start back exactly seven calendar days.
        val s = addDays(weekStart(now), offsetWeeks * 7)
        val to = addDays(s, 7)
        return ok(Range(s, to, "$title (${dayLabel(s)} تا ${dayLabel(addDays(to, -1))})"))
    }

    private fun monthRel(now: Long, offset: Int, title: String): Result {
        // The month is stepped back with prev so year rollover is handled. For example, last_month
        // in month 1 of 1404 gives month 12 of 1403.
        val j = jalaliOf(now)
        var (y, m) = j.year to j.month
        repeat(-offset) {
            val p = prev(y, m)
            y = p.first; m = p.second
        }
        val after = next(y, m)
        return ok(Range(monthStart(y, m), monthStart(after.first, after.second),
                "$title (${monthLabel(y, m)})"))
    }

    private fun yearRel(now: Long, offset: Int, title: String): Result {
        // The range runs from day 1 of month 1 of the year to day 1 of month 1 of the next year.
        val y = jalaliOf(now).year + offset
        return ok(Range(monthStart(y, 1), monthStart(y + 1, 1), "$title (${fa(y)})"))
    }

    /** n واحدِ اخیر، منتهی به پایان امروز */
    private fun lastNRange(n: Int, unit: String, now: Long): Result {
        val w = startOfDay(now)
        // The end is the start of tomorrow, so all of today is included whatever the time of now.
        val end = addDays(w, 1)
        when {
            unit.startsWith("day") -> {
                need(n in 1 until MAX_DAYS + 1, "تعداد روز باید بین ۱ و $MAX_DAYS باشد.")
                // n = 1 gives just today. n = 7 gives today plus the six days before it.
                val s = addDays(end, -n)
                return ok(Range(s, end, "${fa(n)} روز اخیر (${dayLabel(s)} تا امروز)"))
            }
            unit.startsWith("week") -> {
                need(n in 1 until MAX_WEEKS + 1, "تعداد هفته باید بین ۱ و $MAX_WEEKS باشد.")
                // The current partial week counts as one of the n. n = 2 starts on the previous
                // Saturday.
                val s = addDays(weekStart(now), -7 * (n - 1))
                return ok(Range(s, end, "${fa(n)} هفته اخیر (${dayLabel(s)} تا امروز)"))
            }
            else -> {
                need(n in 1 until MAX_MONTHS + 1, "تعداد ماه باید بین ۱ و $MAX_MONTHS باشد.")
                val j = jalaliOf(now)
                var (y, m) = j.year to j.month
                repeat(n) {
                    val p = prev(y, m)
                    y = p.first; m = p.second
                }
                // همان روزِ ماه در n ماه پیش؛ اگر آن روز در آن ماه نباشد، آخرین روز موجود
                var d = j.day
                // The clamp stops at a real date. For example, day 31 stepped back into a 30-day
                // month becomes day 30.
                while (d > 1 && !isRealDay(y, m, d)) d--
                val s = dayStart(y, m, d)
                return ok(Range(s, end, "${fa(n)} ماه اخیر (${dayLabel(s)} تا امروز)"))
            }
        }
    }

    // ─── تقویم مطلق شمسی ────────────────────────────────────────────

    /** ماه مطلق: «خرداد/۱۴۰۴»؛ بدون سال، آخرین سالی که آن ماه در آن آغاز شده */
    private fun singleMonth(body: String, now: Long): Result {
        val (mtok, year) = splitYear(body)
        val m = parseMonth(mtok)
        // A year-less month picks its most recent start. With now in month 3, "month:5" resolves
        // to month 5 of the previous year.
        val y = year ?: latestYearOfMonth(m, now)
        val after = next(y, m)
        return ok(Range(monthStart(y, m), monthStart(after.first, after.second),
                monthLabel(y, m)))
    }

    /** بازهٔ ماه: «فروردین..خرداد/۱۴۰۴» */
    private fun monthSpan(body: String, now: Long): Result {
        val (span, year) = splitYear(body)
        val parts = span.split("..")
        need(parts.size == 2, "بازه ماه باید به شکل «ماهِ‌شروع..ماهِ‌پایان» باشد.")
        val m1 = parseMonth(parts[0])
        val m2 = parseMonth(parts[1])
        val yEnd: Int
        val yStart: Int
        if (year == null) {
            // سال ندارد؛ سالِ ماهِ شروع همانند عبارتِ ماه مطلق انتخاب می‌شود.
            yStart = latestYearOfMonth(m1, now)
            // When the start month is later than the end month, the span wraps into the next year.
            // For example, 12..1 without a year ends in month 1 of yStart + 1.
            yEnd = if (m1 <= m2) yStart else yStart + 1
        } else {
            yEnd = year
            // With an explicit year, that year belongs to the end month. For example, 10..1/1404
            // starts in month 10 of 1403.
            yStart = if (m1 <= m2) yEnd else yEnd - 1
        }
        // This is needed because wrapping back from MIN_YEAR would produce 1299, which splitYear's
        // range check never sees.
        need(yStart >= MIN_YEAR, "سال خارج از محدوده است.")
        val afterEnd = next(yEnd, m2)
        val label = when {
            m1 == m2 -> monthLabel(yEnd, m2)
            yStart == yEnd -> "${monthName(m1)} تا ${monthName(m2)} ${fa(yEnd)}"
            else -> "${monthName(m1)} ${fa(yStart)} تا ${monthName(m2)} ${fa(yEnd)}"
        }
        return ok(Range(monthStart(yStart, m1), monthStart(afterEnd.first, afterEnd.second), label))
    }

    private fun singleYear(body: String): Result {
        val y = body.toIntOrNull() ?: throw BadExpr("سال نامعتبر است.")
        need(y >= MIN_YEAR, "سال شمسی باید چهار رقمی و بین $MIN_YEAR و $MAX_YEAR باشد.")
        // Years from 1501 to 1800 get the plain out-of-range message. Larger values get the hint
        // to use a Jalali year.
        need(y <= MAX_YEAR, if (y > 1800)
            "سال را شمسی بده (مثل ۱۴۰۴)، نه میلادی." else "سال خارج از محدوده است.")
        return ok(Range(monthStart(y, 1), monthStart(y + 1, 1), "سال ${fa(y)}"))
    }

    private fun singleDate(body: String): Result {
        val (y, m, d) = parseDate(body)
        val s = dayStart(y, m, d)
        return ok(Range(s, addDays(s, 1), dayLabel(s)))
    }

    private fun dateSpan(body: String): Result {
        val parts = body.split("..")
        need(parts.size == 2, "بازه روز باید به شکل «تاریخ..تاریخ» باشد.")
        val (y1, mo1, d1) = parseDate(parts[0])
        val (y2, mo2, d2) = parseDate(parts[1])
        val s = dayStart(y1, mo1, d1)
        // The end date is inclusive: the range ends at the midnight after it. Equal dates give a
        // one-day range.
        val e = dayStart(y2, mo2, d2)
        need(e >= s, "تاریخ پایان نباید پیش از تاریخ شروع باشد.")
        return ok(Range(s, addDays(e, 1), "${dayLabel(s)} تا ${dayLabel(e)}"))
    }

    /** «بدنه/سال-اختیاری» ← (بدنه، سال یا null) */
    private fun splitYear(body: String): Pair<String, Int?> {
        // The last slash is used, so only a trailing numeric year is split off. Without a slash
        // the whole body is the month part and the year is null.
        val i = body.lastIndexOf('/')
        if (i < 0) return body to null
        val y = body.substring(i + 1).toIntOrNull() ?: throw BadExpr("سال نامعتبر است.")
        need(y in MIN_YEAR..MAX_YEAR, "سال شمسی باید بین $MIN_YEAR و $MAX_YEAR باشد.")
        return body.substring(0, i) to y
    }

    private fun parseMonth(token: String): Int {
        // A numeric token is taken as a month number. Otherwise the token is matched against month
        // names after running them through the same normalize, because the token is already
        // normalized.
        token.toIntOrNull()?.let {
            need(it in 1..12, "ماه باید بین ۱ و ۱۲ باشد.")
            return it
        }
        val idx = PersianDateUtils.monthNames.indexOfFirst { normalize(it) == token }
        need(idx >= 0, "نام ماه «$token» شناخته نشد.")
        return idx + 1
    }

    /** (سال، ماه، روز) شمسیِ معتبر؛ روزِ ناموجود رد می‌شود */
    private fun parseDate(token: String): Triple<Int, Int, Int> {
        val m = dateRx.matchEntire(token)
                ?: throw BadExpr("تاریخ باید به شکل سال/ماه/روز باشد، مثل ۱۴۰۵/۰۷/۱۵.")
        val y = m.groupValues[1].toInt()
        val mo = m.groupValues[2].toInt()
        val d = m.groupValues[3].toInt()
        need(y in MIN_YEAR..MAX_YEAR, "سال شمسی باید بین $MIN_YEAR و $MAX_YEAR باشد.")
        need(mo in 1..12, "ماه باید بین ۱ و ۱۲ باشد.")
        // The 1..31 check fails cheaply before isRealDay does the round-trip conversion.
        need(d in 1..31 && isRealDay(y, mo, d),
                "روز ${fa(d)} در ${monthName(mo)} ${fa(y)} وجود ندارد.")
        return Triple(y, mo, d)
    }

    /**
     * آیا روزِ شمسیِ (y/mo/d) واقعاً وجود دارد؛ با رفت‌وبرگشت به میلادی سنجیده می‌شود
     * (مثلاً روزِ ۳۱ در ماهِ ۳۰روزه پس از برگشت به روزِ دیگری می‌رسد).
     */
    private fun isRealDay(y: Int, mo: Int, d: Int): Boolean {
        // A day that does not exist converts to some Gregorian date that maps back to a different
        // Jalali day, so the comparison fails.
        val (gy, gmo, gd) = PersianDateUtils.jalaliToGregorian(y, mo, d)
        val back = PersianDateUtils.gregorianToJalali(gy, gmo, gd)
        return back.year == y && back.month == mo && back.day == d
    }

    // ─── باکت‌بندی ──────────────────────────────────────────────────

    /**
     * بازهٔ [start, endExclusive) را به باکت‌های ماه شمسی یا هفتهٔ شنبه‌آغاز می‌شکند.
     * لبه‌ها به بازهٔ درخواستی محدود می‌شوند.
     */
    fun buckets(start: Long, endExclusive: Long, byWeek: Boolean): List<Range> {
        // An empty or reversed range gives no buckets.
        if (endExclusive <= start) return emptyList()
        val out = ArrayList<Range>()
        if (!byWeek) {
            val j0 = jalaliOf(start)
            var (y, m) = j0.year to j0.month
            // Iteration starts at the month containing start. Each bucket is clipped, so the first
            // and last buckets may be partial months.
            while (monthStart(y, m) < endExclusive) {
                val after = next(y, m)
                val mStart = monthStart(y, m)
                val mEnd = monthStart(after.first, after.second)
                out += Range(maxOf(mStart, start), minOf(mEnd, endExclusive), monthLabel(y, m))
                y = after.first; m = after.second
            }
        } else {
            // The first week bucket starts on the Saturday of start's week and is then clipped to
            // start. Its label uses that Saturday's day and month, not the clipped start.
            var s = weekStart(start)
            while (s < endExclusive) {
                val e = addDays(s, 7)
                val j = jalaliOf(s)
                out += Range(maxOf(s, start), minOf(e, endExclusive),
                        "${fa(j.day)} ${monthName(j.month)}")
                s = e
            }
        }
        // فقط آخرین MAX_BUCKETS باکت نگه داشته می‌شود
        return if (out.size > MAX_BUCKETS) out.takeLast(MAX_BUCKETS) else out
    }

    // ─── تبدیل‌های شمسی/میلادی ──────────────────────────────────────

    private fun jalaliOf(time: Long): PersianDateUtils.JalaliDate {
        // Calendar.MONTH counts from 0, so 1 is added before the Gregorian-to-Jalali conversion.
        val g = Calendar.getInstance().apply { timeInMillis = time }
        return PersianDateUtils.gregorianToJalali(
                g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH))
    }

    private fun startOfDay(time: Long): Long = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** افزودن روزِ تقویمی به لحظه */
    private fun addDays(time: Long, days: Int): Long = Calendar.getInstance().apply {
        timeInMillis = time
        // Calendar.add rolls over into later months and years.
        add(Calendar.DAY_OF_MONTH, days)
    }.timeInMillis

    /** آغاز هفته (شنبه) برای همان لحظه */
    private fun weekStart(now: Long): Long {
        // Calendar counts Sunday as 1 and Saturday as 7. The remainder mod 7 is the number of days
        // since Saturday: Saturday gives 0, Sunday 1 and Friday 6.
        val days = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.DAY_OF_WEEK)
        return addDays(startOfDay(now), -(days % 7))
    }

    private fun dayStart(y: Int, m: Int, d: Int): Long {
        val (gy, gm, gd) = PersianDateUtils.jalaliToGregorian(y, m, d)
        // clear() resets the time fields, so the result is local midnight of that Gregorian date
        // and not the current time of day.
        return Calendar.getInstance().apply { clear(); set(gy, gm - 1, gd) }.timeInMillis
    }

    private fun monthStart(y: Int, m: Int): Long = dayStart(y, m, 1)

    private fun prev(y: Int, m: Int): Pair<Int, Int> =
            if (m == 1) y - 1 to 12 else y to m - 1

    private fun next(y: Int, m: Int): Pair<Int, Int> =
            if (m == 12) y + 1 to 1 else y to m + 1

    /** آخرین سالی که ماهِ m در آن تا الان آغاز شده — برای عبارت ماه مطلقِ بدون سال */
    private fun latestYearOfMonth(m: Int, now: Long): Int {
        val j = jalaliOf(now)
        // A month equal to the current one counts as already started and stays in this year.
        return if (m > j.month) j.year - 1 else j.year
    }

    // ─── ابزارهای متن فارسی ─────────────────────────────────────────

    private fun fa(n: Int): String = PersianDateUtils.toPersianDigits(n.toString())
    private fun monthName(m: Int): String = PersianDateUtils.monthNames[m - 1]
    private fun monthLabel(y: Int, m: Int): String = "${monthName(m)} ${fa(y)}"
    private fun dayLabel(time: Long): String = jalaliOf(time)
            .let { "${fa(it.day)} ${monthName(it.month)} ${fa(it.year)}" }
    /**
     * This is the only public entry to the Jalali day label, in the form day, month name, year
     * with Persian digits.
     */
    fun formatDay(time: Long): String = dayLabel(time)

    private fun ok(r: Range): Result = Result.Ok(r)
    private fun err(m: String): Result = Result.Error(m)
    /**
     * Throws instead of returning, so parsers can chain checks. resolve's catch is the only place
     * that turns these failures into Results.
     */
    private fun need(cond: Boolean, message: String) {
        if (!cond) throw BadExpr(message)
    }

    /**
     * یکسان‌سازیِ ورودی: ارقام عربی/فارسی به لاتین، ی و ک عربی به فارسی، حذف نیم‌فاصله،
     * فاصله و تب به «_»، حروف کوچک، و حذف «_» پیرامون جداکننده‌های «:»، «/» و «..».
     */
    private fun normalize(s: String): String {
        val sb = StringBuilder()
        for (ch in s.trim()) {
            sb.append(
                when (val cp = ch.code) {
                    in 0x0660..0x0669 -> (cp - 0x0660 + '0'.code).toChar()  // ارقام عربی
                    in 0x06F0..0x06F9 -> (cp - 0x06F0 + '0'.code).toChar()  // ارقام فارسی
                    // The Arabic yeh and kaf are mapped to their Persian forms so that month names
                    // match whichever keyboard was used.
                    0x064A -> 'ی'
                    0x0643 -> 'ک'
                    // The zero-width non-joiner is dropped, so half-spaced and joined spellings
                    // compare equal.
                    0x200C -> ""
                    0x020 -> '_'
                    0x009 -> '_'   // تب
                    else -> ch.lowercaseChar()
                })
        }
        // Underscores next to ":", "/" and ".." are removed. For example, "month : خرداد / ۱۴۰۴"
        // becomes "month:خرداد/1404" and " Last 7  Days " becomes "last_7_days".
        val s2 = sb.toString().replace(Regex("""_*(:|/|\.\.)_*"""), "$1")
        return s2.replace(Regex("_+"), "_").trim('_')
    }
}
