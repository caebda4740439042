package ir.dordabex.customermanager

import android.content.Context
import kotlin.math.roundToLong

/**
 * پل بین لایهٔ دسترسی به دادهٔ «کارکرد» و سازندهٔ متن‌های فارسی.
 * بازهٔ مجاز کارکرد از تنظیمات خوانده می‌شود.
 */
object MileageEstimates {

    /** فقط برآوردهای موجود، به تفکیک خودرو. */
    suspend fun forVehicles(context: Context, vehicleIds: Collection<Long>): Map<Long, MileagePredictor.Estimate> {
        // Vehicles whose result is not Available are dropped, so a missing key can mean either no
        // estimate or no readings at all.
        return forVehiclesDetailed(context, vehicleIds).mapNotNull { (id, result) ->
            (result as? MileagePredictor.Result.Available)?.let { id to it.estimate }
        }.toMap()
    }

    /** همراه با علتِ نبودِ برآورد در هر خودرو. */
    suspend fun forVehiclesDetailed(
        context: Context, vehicleIds: Collection<Long>,
    ): Map<Long, MileagePredictor.Result> {
        // Duplicates are removed so a repeated id cannot be queried twice and have its readings
        // counted twice.
        val ids = vehicleIds.distinct()
        // Empty input returns at once, without opening the database.
        if (ids.isEmpty()) return emptyMap()
        val dao = AppDatabase.getInstance(context).odometerDao()
        // شناسه‌ها را به قَطعه‌های ≤۴۰۰تایی تقسیم می‌کنیم.
        val rows = ids.chunked(400).flatMap { chunk -> dao.readingsFor(chunk, chunk) }
        val bounds = ReminderPrefs.getRateBounds(context)
        // Only vehicles with at least one reading get an entry, so a vehicle with no readings has
        // no reason either.
        return rows.groupBy { it.vehicleId }.mapValues { (_, rs) ->
            MileagePredictor.estimateDetailed(rs.map { MileagePredictor.Reading(it.time, it.km) }, bounds)
        }
    }

    private fun toPersianNumber(n: Long): String = PersianDateUtils.toPersianDigits(n.toString())

    /** متن کارکرد روزانه؛ بازهٔ ≥۶۰ روز به ماه، وگرنه به روز نوشته می‌شود. */
    fun rateText(e: MileagePredictor.Estimate): String {
        // Rounded to the nearest whole km, e.g. 42.6 becomes 43.
        val rate = toPersianNumber(e.kmPerDay.roundToLong())
        val span = if (e.spanDays >= 60) {
            // Integer division by 30 days, e.g. 89 days gives 2 months.
            val m = (e.spanDays / 30)
            "${toPersianNumber(m)} ماه"
        } else {
            "${toPersianNumber(e.spanDays)} روز"
        }
        return buildString {
            append("کارکرد تقریبی: روزی $rate کیلومتر — برآورد از ${toPersianNumber(e.readingsUsed.toLong())} مراجعه در $span")
            // اگر برآورد تقریبی است، صریحاً بگو دقیق نیست.
            if (e.approximate) append(" (دو مراجعه آخر بیش از دو سال فاصله دارند؛ با مراجعه بعدی دقیق\u200cتر می\u200cشود)")
        }
    }

    /**
     * ماه و سال شمسیِ یک زمان، فقط در سطحِ «ماه».
     */
    fun approxMonthText(timeMillis: Long): String {
        // Uses the device's default time zone.
        val cal = java.util.Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        val j = PersianDateUtils.gregorianToJalali(
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH),
        )
        return "${PersianDateUtils.monthNames[j.month - 1]} ${toPersianNumber(j.year.toLong())}"
    }

    /** متن برای یک هدفِ پیش‌بینی. «سرویس معمول بعدی» بدون گیومه نوشته می‌شود. */
    fun targetText(t: MileageTargets.Target): String {
        // The label is matched literally; only this exact text is left without guillemets.
        val what = if (t.label == "سرویس معمول بعدی") t.label else "«${t.label}»"
        val km = formatKm(t.targetKm)
        return if (t.overdue) "$what در $km کیلومتر: موعد رسیده"
        else if (t.label == "سرویس معمول بعدی") "$what ($km کیلومتر): حدود ${approxMonthText(t.dateMillis)}"
        else "$what در $km کیلومتر: حدود ${approxMonthText(t.dateMillis)}"
    }

    /** چند هدف، هر کدام در یک خط. */
    fun targetsText(list: List<MileageTargets.Target>): String =
        list.joinToString("\n") { targetText(it) }

    /**
     * The US locale makes the grouping separator always ','. It is then replaced with U+066C, e.g.
     * 12500 becomes ۱۲٬۵۰۰.
     */
    fun formatKm(km: Long): String =
        PersianDateUtils.toPersianDigits(
            java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format(km)
        ).replace(',', '\u066c')

    /** چرا برآوردی در کار نیست — جملهٔ یک‌خطی فارسی. */
    fun reasonText(reason: MileagePredictor.Reason): String = when (reason) {
        MileagePredictor.Reason.NOT_ENOUGH_READINGS ->
            "برآورد کارکرد: هنوز داده کافی نیست — با ثبت کیلومتر در مراجعه بعدی محاسبه می\u200cشود"
        MileagePredictor.Reason.TOO_SHORT_SPAN ->
            "برآورد کارکرد: هنوز یک ماه از اولین خوانش کیلومتر نگذشته"
        MileagePredictor.Reason.UNREALISTIC_RATE ->
            "برآورد کارکرد: کارکرد ثبت\u200cشده نامنظم به نظر می\u200cرسد (خارج از بازه مجاز؛ از تنظیمات قابل تغییر است)"
    }
}
