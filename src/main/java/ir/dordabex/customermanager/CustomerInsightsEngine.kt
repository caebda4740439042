package ir.dordabex.customermanager

import java.util.TimeZone
import kotlin.math.roundToLong

object CustomerInsightsEngine {

    private const val DAY = 86_400_000L

    data class CustomerStats(
        val customerId: Long,
        val name: String,
        val phone: String,
        /** تعداد مراجعهٔ مجزا — هر روز تقویمی حداکثر یک مراجعه. */
        val visits: Int,
        val totalSpent: Long,
        val firstVisit: Long,
        val lastVisit: Long,
        val vehicleCount: Int,
        val models: List<String>,
        /** میانهٔ فاصلهٔ روزهای بین مراجعات؛ وقتی کمتر از ۳ مراجعه باشد null. */
        val usualIntervalDays: Long?,
        val daysSinceLast: Long,
        val hasPendingReminder: Boolean,
    ) {
        /** میانگین هزینهٔ هر مراجعه؛ ورودی‌های بدون هزینه هم در شمارش لحاظ شده‌اند. */
        val averagePerVisit: Long get() = if (visits > 0) totalSpent / visits else 0L
    }

    /** آستانه‌های قابل تنظیم. */
    data class Settings(
        val loyalMinVisits: Int = 4,
        val lateFactor: Double = 2.0,
        val lateMinDays: Long = 60,
        val activeWithinDays: Long = 365,
    )

    fun stats(
        customers: List<InsightCustomerRow>,
        vehicles: List<InsightVehicleRow>,
        records: List<InsightRecordRow>,
        /** مبلغ کل به ازای شناسهٔ سرویس؛ در نبودش amountPaid همان سرویس حساب می‌شود. */
        intakeTotalsByRecordId: Map<Long, Long>,
        now: Long,
    ): List<CustomerStats> {
        val vehiclesByCustomer = vehicles.groupBy { it.customerId }
        val customerByVehicle = vehicles.associate { it.id to it.customerId }
        /**
         * Records whose vehicleId matches no vehicle row fall under a null key, which no customer
         * id looks up, so they are never counted.
         */
        val recordsByCustomer = records.groupBy { customerByVehicle[it.vehicleId] }
        return customers.mapNotNull { customer ->
            val serviced = recordsByCustomer[customer.id].orEmpty().filter { it.serviceDate > 0L }
            // Customers with no dated service are left out of the result.
            if (serviced.isEmpty()) return@mapNotNull null
            // Visits are distinct local calendar days, so two records on the same day count as one
            // visit and intervals are whole days.
            val visitDays = serviced.map { it.serviceDate.localDay() }.distinct().sorted()
            val vehicleRowsOfCustomer = vehiclesByCustomer[customer.id].orEmpty()
            CustomerStats(
                customerId = customer.id,
                name = customer.name,
                phone = customer.phone,
                visits = visitDays.size,
                totalSpent = serviced.sumOf { intakeTotalsByRecordId[it.id] ?: it.amountPaid },
                firstVisit = serviced.minOf { it.serviceDate },
                lastVisit = serviced.maxOf { it.serviceDate },
                vehicleCount = vehicleRowsOfCustomer.size,
                models = vehicleRowsOfCustomer.map { it.model.trim() }.filter { it.isNotEmpty() }.distinct(),
                usualIntervalDays = if (visitDays.size >= 3) {
                    // Gaps between distinct days are at least 1. For example, days 10, 40 and 100
                    // give gaps 30 and 60, with a median of 45.
                    visitDays.zipWithNext { a, b -> b - a }.median()
                } else {
                    null
                },
                daysSinceLast = ((now - serviced.maxOf { it.serviceDate }).coerceAtLeast(0L)) / DAY,
                // یادآورِ ارسال‌نشده با سررسیدِ آینده، یا سررسیدِ کیلومتری بدون تاریخ.
                hasPendingReminder = serviced.any {
                    // A dueDate of 0 means the reminder has no date and depends only on mileage.
                    !it.reminderSent && (it.dueDate > now || (it.dueDate == 0L && it.dueMileageKm > 0L))
                },
            )
        }
    }

    /**
     * مشتریانی که یادآورِ در انتظار ندارند و از آخرین مراجعه‌شان هم حداقل lateMinDays روز و هم
     * lateFactor برابرِ فاصلهٔ معمول‌شان گذشته است؛ به ترتیب نزولی هزینهٔ کل.
     */
    fun late(stats: List<CustomerStats>, s: Settings = Settings()): List<CustomerStats> =
        stats.filter { c ->
            val usual = c.usualIntervalDays ?: return@filter false
            // With a usual interval of 45 days and the default settings, a customer becomes late
            // at 90 days.
            !c.hasPendingReminder &&
                c.daysSinceLast >= s.lateMinDays &&
                c.daysSinceLast >= (usual * s.lateFactor).roundToLong()
        }.sortedByDescending { it.totalSpent }

    /** مشتریان دارای هزینه، به ترتیب نزولی هزینهٔ کل. */
    fun valuable(stats: List<CustomerStats>): List<CustomerStats> =
        stats.filter { it.totalSpent > 0L }.sortedByDescending { it.totalSpent }

    /** سهم درصدی یک‌پنجمِ برتر از کل هزینه‌ها؛ با کمتر از ۲۰ مشتری پولی null. */
    fun topFifthShare(stats: List<CustomerStats>): Int? {
        val v = valuable(stats)
        if (v.size < 20) return null
        val whole = v.sumOf { it.totalSpent }
        if (whole <= 0L) return null
        // (n + 4) / 5 rounds n / 5 up, so 21 paying customers take the top 5.
        val top = v.take((v.size + 4) / 5).sumOf { it.totalSpent }
        // The share is rounded to a whole percent, so 500 out of 2000 gives 25.
        return (top * 100.0 / whole).roundToLong().toInt()
    }

    /**
     * مشتریانِ تک‌خودرو با حداقل loyalMinVisits مراجعه که در activeWithinDays روزِ اخیر آمده‌اند؛
     * به ترتیب نزولی تعداد مراجعه.
     */
    fun loyalSingleVehicle(stats: List<CustomerStats>, s: Settings = Settings()): List<CustomerStats> =
        stats.filter {
            it.vehicleCount == 1 &&
                it.visits >= s.loyalMinVisits &&
                it.daysSinceLast <= s.activeWithinDays
        }.sortedByDescending { it.visits }

    private fun List<Long>.median(): Long {
        val s = sorted()
        val mid = size / 2
        // An even count averages the two middle values and truncates, so 30 and 61 give 45.
        return if (size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2
    }

    /** شماره‌روزِ تقویمی به وقتِ محلی. */
    private fun Long.localDay(): Long =
        (this + TimeZone.getDefault().getOffset(this)) / DAY
}
