package ir.dordabex.customermanager

import java.util.Calendar

/**
 * Hours of the day in which automatic reminder SMS may go out. The daily run is set for the
 * workshop's send time (ReminderPrefs.SEND_TIME_OPTIONS, 09:00 – 19:00), but WorkManager may
 * start it late (device asleep or off); a run that lands outside the window sends nothing and
 * waits for the next day.
 */
object ReminderSchedule {

    /** First minute of the window: the earliest preset send time (09:00). */
    val WINDOW_START_MINUTES: Int = ReminderPrefs.SEND_TIME_OPTIONS.first()

    /** End of the window, exclusive (21:00): no customer gets a reminder later in the evening. */
    const val WINDOW_END_MINUTES: Int = 21 * 60

    /** True when [timeMillis] falls between 09:00 (inclusive) and 21:00 (exclusive), local time. */
    fun isWithinSendWindow(timeMillis: Long): Boolean {
        val cal = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        val minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return minutes in WINDOW_START_MINUTES until WINDOW_END_MINUTES
    }
}
