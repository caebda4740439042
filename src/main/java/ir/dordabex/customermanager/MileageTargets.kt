package ir.dordabex.customermanager

/**
 * تعیین سرویس‌های هدف: سرویس‌های معوق با مبنای کیلومتر، و وگرنه سرویس «معمول بعدی»
 * بر مضرب بعدی بازه از آخرین کیلومتر. توابع خالص؛ پیش‌بینی تاریخ با [MileagePredictor].
 */
object MileageTargets {

    private const val MAX_PENDING_SHOWN = 2

    /** یک سرویس معوق برای هدف‌گذاری. */
    data class Pending(val serviceName: String, val dueKm: Long)

    data class Target(
        val label: String,
        val targetKm: Long,
        val dateMillis: Long,
        val overdue: Boolean,
    )

    /**
     * مضرب بعدیِ interval نسبت به lastKm = (lastKm div interval + 1) × interval.
     * مثال، interval=10000: 41000→50000 ، 49999→50000 ، 50000→60000 .
     */
    fun nextRoutineKm(lastKm: Long, intervalKm: Long): Long {
        /**
         * Throws for a zero or negative interval, which also keeps the division below from
         * dividing by zero.
         */
        require(intervalKm > 0)
        /**
         * Division truncates, so the result is always strictly above lastKm, e.g. 50000 with
         * interval 10000 gives 60000.
         */
        return (lastKm / intervalKm + 1) * intervalKm
    }

    /**
     * هدف‌های سرویس. ابتدا دو موردِ اول از pending به ترتیب dueKm (با وضعیت overdue: dueKm ≤ lastKm).
     * اگر pending نبود: سرویس معمول بعدی به کیلومتر مضرب، برچسب عمومی.
     */
    fun targets(
        estimate: MileagePredictor.Estimate,
        pending: List<Pending>,
        intervalKm: Long,
    ): List<Target> {
        // Items with dueKm of zero or below are dropped before sorting, so they are never shown
        // and never block the routine target.
        val shown = pending.filter { it.dueKm > 0 }
            .sortedBy { it.dueKm }
            .take(MAX_PENDING_SHOWN)
        if (shown.isNotEmpty()) {
            return shown.map {
                val name = it.serviceName.ifBlank { "سررسید" }
                Target(
                    label = name,
                    targetKm = it.dueKm,
                    dateMillis = MileagePredictor.dateForKm(estimate, it.dueKm),
                    overdue = it.dueKm <= estimate.lastKm,
                )
            }
        }
        // Reached only when no item has a positive dueKm; overdue stays false because nextKm is
        // always above lastKm.
        val nextKm = nextRoutineKm(estimate.lastKm, intervalKm)
        return listOf(
            Target(
                label = "سرویس معمول بعدی",
                targetKm = nextKm,
                dateMillis = MileagePredictor.dateForKm(estimate, nextKm),
                overdue = false,
            ),
        )
    }
}
