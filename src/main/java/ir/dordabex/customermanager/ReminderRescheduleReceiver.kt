package ir.dordabex.customermanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-schedules all appointment reminders when the broadcast is received. */
class ReminderRescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Application context, because the receiver's context is only valid during onReceive.
        AppointmentReminderScheduler.rescheduleAll(context.applicationContext)
    }
}
