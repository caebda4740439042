package ir.dordabex.customermanager

import android.content.Context

/**
 * Measures how many customers came back after a reminder was sent.
 *
 * "Returned" means: there is another service for the SAME vehicle with a date
 * after the reminder was sent, within the return window.
 *
 * The percentage is only given once there are at least [MIN_SENT] sent reminders.
 */
object ReminderEffectiveness {

    const val RETURN_WINDOW_DAYS = 45
    const val MIN_SENT = 10

    data class Result(
        val sent: Int,
        val returned: Int
    ) {
        /**
         * Integer division rounds down, e.g. 7 returned of 12 sent gives 58.
         */
        val percentage: Int? get() = if (sent >= MIN_SENT) (returned * 100) / sent else null
    }

    suspend fun compute(context: Context): Result {
        val db = AppDatabase.getInstance(context)
        val sent = db.serviceRecordDao().getSentReminders()
        if (sent.isEmpty()) return Result(0, 0)

        val all = db.serviceRecordDao().getAllSync()
        val byVehicle = all.groupBy { it.vehicleId }
        // Long arithmetic: 45 × 86,400,000 = 3,888,000,000 ms, which exceeds Int range.
        val windowMs = RETURN_WINDOW_DAYS * 86_400_000L

        var returned = 0
        for (r in sent) {
            // A vehicle with no records counts as not returned.
            val others = byVehicle[r.vehicleId] ?: continue
            // Start is exclusive, end inclusive; the reminder's own record never counts.
            val cameBack = others.any { o ->
                o.id != r.id &&
                    o.serviceDate > r.reminderSentAt &&
                    o.serviceDate <= r.reminderSentAt + windowMs
            }
            if (cameBack) returned++
        }
        return Result(sent.size, returned)
    }
}
