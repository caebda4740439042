package ir.dordabex.customermanager

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Schedules ReminderWorker once a day at the workshop's send time (ReminderPrefs.getSendMinutes).
 * The worker itself skips holidays and runs outside the send window, so the schedule is a plain
 * 24-hour period whose first run is the next occurrence of the send time.
 */
object ReminderWorkScheduler {

    private const val WORK_NAME = "reminder_daily"

    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    /** Enqueues the daily run if none is scheduled; an existing schedule keeps its timer. */
    fun ensureScheduled(context: Context) = enqueue(context, ExistingPeriodicWorkPolicy.KEEP)

    /** Replaces the daily run, e.g. after the send time was changed, so it starts at the new time. */
    fun reschedule(context: Context) =
        enqueue(context, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE)

    private fun enqueue(context: Context, policy: ExistingPeriodicWorkPolicy) {
        val now = System.currentTimeMillis()
        val request = PeriodicWorkRequestBuilder<ReminderWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(nextSendTime(context, now) - now, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, policy, request)
    }

    /**
     * The next automatic send (millis) and, when today is a holiday, its label as the reason the
     * send was moved on. Holidays after today are passed over silently.
     */
    fun nextRun(context: Context, now: Long = System.currentTimeMillis()): Pair<Long, String?> {
        val today = HolidayCalendar.infoFor(context, now)
        var next = nextSendTime(context, now)
        while (HolidayCalendar.infoFor(context, next).isHoliday) next += DAY_MILLIS
        val skipReason = if (today.isHoliday) HolidayLabel.title(today) else null
        return next to skipReason
    }

    /** Today's send time if it is still ahead, otherwise tomorrow's. */
    private fun nextSendTime(context: Context, now: Long): Long {
        val minutes = ReminderPrefs.getSendMinutes(context)
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }
}
