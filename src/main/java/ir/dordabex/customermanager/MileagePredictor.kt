package ir.dordabex.customermanager

import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.roundToLong

/** موتور برآورد مسافت روزانه و تخمین اولین تاریخ رسیدن به «کیلومتر هدف».
 *
 * مدل صاف و تک‌پارامتری است (شیب مسافت در روز) با چند محافظت:
 *  - به ازای هر «روز تقویمیِ محلی» فقط قرائتِ با بیشترین کیلومترِ آن روز نگه داشته می‌شود.
 *  - فقط قرائت‌های دو سالِ آخر (نسبت به آخرین قرائت) به کار می‌روند و روند از «آخرین کاهش کیلومتر»
 *    به بعد حساب می‌شود؛ اگر کمتر از دو قرائت بماند، دو قرائتِ آخر به کار می‌روند و برآورد «تقریبی» برمی‌گردد.
 *  - بازهٔ زمانی کمتر از حداقل (۳۰ روز) برآورد ندارد.
 *  - نرخ واقع‌بینانه: بازه قابل تنظیم (پیش‌فرض ۱ تا ۱۵۰۰ کیلومتر در روز).
 *  - اگر نرخ بیرون بازه باشد، برآورد ارائه نمی‌شود و دلیل صریح برگردانده می‌شود.
 */
object MileagePredictor {

    const val DAY_MILLIS: Long = 86_400_000L
    private const val WINDOW_DAYS: Long = 730          // پنجرهٔ دو ساله برای قرائت‌های اخیر
    private const val MIN_SPAN_DAYS: Long = 30         // حداقل بازهٔ لازم برای برآورد پایدار

    /** یک قرائت برای برآورد: زمان برچسب‌زده شده + کیلومتر. */
    data class Reading(val timeMillis: Long, val km: Long)

    /** محدودهٔ مجاز نرخ مسافت روزانه (کیلومتر/روز). مرزها باید معنادار باشند (0 < min < max). */
    data class RateBounds(val minKmPerDay: Double, val maxKmPerDay: Double) {
        init {
            require(minKmPerDay > 0 && maxKmPerDay > minKmPerDay) {
                "بازه نرخ نامعتبر است"
            }
        }

        companion object {
            /**
             * The const values are inlined, so using them before their declaration is fine.
             */
            val DEFAULT = RateBounds(DEFAULT_MIN.toDouble(), DEFAULT_MAX.toDouble())
            const val DEFAULT_MIN = 1
            const val DEFAULT_MAX = 1500
        }
    }

    /** نتیجهٔ برآورد. */
    data class Estimate(
        val kmPerDay: Double,
        val readingsUsed: Int,
        val spanDays: Long,
        val lastTimeMillis: Long,
        val lastKm: Long,
        /** true = برآورد تقریبی از دو قرائتِ آخر (دادهٔ روند هنوز کافی نیست). */
        val approximate: Boolean = false,
    )

    /** علت عدم ارائهٔ برآورد. */
    enum class Reason { NOT_ENOUGH_READINGS, TOO_SHORT_SPAN, UNREALISTIC_RATE }

    /** نتیجهٔ تفصیلی برآورد؛ دلیلِ عدم ارائه در صورت Unavailable برگردانده می‌شود. */
    sealed class Result {
        data class Available(val estimate: Estimate) : Result()
        data class Unavailable(val reason: Reason) : Result()
    }

    /** فقط برآورد را برمی‌گرداند؛ اگر برآوردی نباشد null. */
    fun estimate(readings: List<Reading>, bounds: RateBounds = RateBounds.DEFAULT): Estimate? =
        (estimateDetailed(readings, bounds) as? Result.Available)?.estimate

    /** برآوردِ تفصیلی: نتیجه یا دلیل عدم ارائه را برمی‌گرداند. */
    fun estimateDetailed(
        readings: List<Reading>,
        bounds: RateBounds = RateBounds.DEFAULT,
    ): Result {
        // Readings with zero or negative km or time are dropped before grouping.
        val clean = readings.filter { it.km > 0 && it.timeMillis > 0 }

        // نگهداشت فقط بیشینهٔ هر روز محلی.
        val dayReps = clean
            .groupBy { localDayKey(it.timeMillis) }
            .map { (_, group) -> group.maxBy { it.km } }
            .sortedBy { it.timeMillis }
        // Needs at least two distinct local days.
        if (dayReps.size < 2) return Result.Unavailable(Reason.NOT_ENOUGH_READINGS)

        val lastReading = dayReps.last()
        val windowStart = lastReading.timeMillis - WINDOW_DAYS * DAY_MILLIS
        val windowed = dayReps.filter { it.timeMillis >= windowStart }

        // روند را از «آخرین کاهش کیلومتر» به بعد در نظر بگیر.
        var series = afterLastDrop(windowed)
        var approximate = false
        if (series.size < 2) {
            // This fallback only runs when the window holds one reading or the newest reading is
            // itself a drop. In the drop case the tail again has one reading and the result is
            // unavailable.
            series = afterLastDrop(dayReps.takeLast(2)) // دو قرائت آخر
            if (series.size < 2) return Result.Unavailable(Reason.NOT_ENOUGH_READINGS)
            approximate = true
        }

        val first = series.first()
        // Span runs from the first reading of the series to the newest day's reading, which always
        // ends the series. In the fallback case the two readings can be more than two years apart.
        val span = daysBetween(first.timeMillis, lastReading.timeMillis)
        if (span < MIN_SPAN_DAYS) return Result.Unavailable(Reason.TOO_SHORT_SPAN)

        // Example: 12000 km rising to 15000 km over 60 days gives 50 km/day.
        val rate = (lastReading.km - first.km).toDouble() / span
        if (rate < bounds.minKmPerDay || rate > bounds.maxKmPerDay) {
            return Result.Unavailable(Reason.UNREALISTIC_RATE)
        }

        return Result.Available(
            Estimate(
                kmPerDay = rate,
                readingsUsed = series.size,
                spanDays = span,
                lastTimeMillis = lastReading.timeMillis,
                lastKm = lastReading.km,
                approximate = approximate,
            )
        )
    }

    /** ادامهٔ سری را از «آخرین کاهش کیلومتر» به بعد برمی‌گرداند. */
    private fun afterLastDrop(series: List<Reading>): List<Reading> {
        // Index of the first reading after the drop. The lower reading starts the new series.
        val lastDrop = (1 until series.size).lastOrNull { series[it].km < series[it - 1].km }
        return if (lastDrop == null) series else series.subList(lastDrop, series.size)
    }

    /**
     * اولین تاریخ/زمانی که برآورد به [targetKm] می‌رسد. اگر هدف پیش‌تر رسیده باشد، همان «آخرین زمان»
     * برگردانده می‌شود.
     */
    fun dateForKm(estimate: Estimate, targetKm: Long): Long {
        if (targetKm <= estimate.lastKm) return estimate.lastTimeMillis
        // Rounds up so the returned date is never before the target. Example: 500 km left at 30
        // km/day gives 16.67, so 17 days.
        val days = ceil((targetKm - estimate.lastKm).toDouble() / estimate.kmPerDay).toLong()
        return estimate.lastTimeMillis + days * DAY_MILLIS
    }

    /** کیلومتر برآوردی در زمانِ دلخواه. */
    fun kmAt(estimate: Estimate, timeMillis: Long): Long {
        // No back-extrapolation: earlier times return the last km.
        if (timeMillis <= estimate.lastTimeMillis) return estimate.lastKm
        val days = daysBetween(estimate.lastTimeMillis, timeMillis)
        return estimate.lastKm + (days * estimate.kmPerDay).roundToLong()
    }

    /**
     * The offset is taken at that instant, so daylight-saving shifts still land on the right local
     * day.
     */
    private fun localDayKey(timeMillis: Long): Long =
        (timeMillis + TimeZone.getDefault().getOffset(timeMillis)) / DAY_MILLIS

    private fun daysBetween(a: Long, b: Long): Long =
        ((b - a).toDouble() / DAY_MILLIS).roundToLong()
}
