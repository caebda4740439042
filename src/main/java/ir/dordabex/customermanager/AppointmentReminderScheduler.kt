/*
 * Schedules, replaces and cancels appointment reminder alarms as AlarmManager broadcasts to
 * AppointmentReminderReceiver. schedule first clears both of an appointment's alarms, then skips
 * closed statuses and reminders already sent before it sets a new one. rescheduleAll reads open
 * upcoming appointments from the database on an IO coroutine and passes each one to schedule. Each
 * alarm is a PendingIntent whose request code comes from the appointment id, the kind and a base,
 * so rebuilding the same intent finds the earlier alarm to replace or cancel it.
 */
package ir.dordabex.customermanager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Local alarm scheduling for appointment reminders.
 *
 * Alarm schedule per appointment:
 *  - SAME_DAY_MORNING option → 7:30 on appointment day (if unsent)
 *  - DAY_BEFORE option → 18:00 on appointment-day minus 1 (if unsent).
 *    If 18:00 has passed: fires right away between 09:00 and 21:00, otherwise
 *    at the next 09:00, provided that is still before the appointment.
 */
object AppointmentReminderScheduler {

    /**
     * The kind values are put on each reminder intent under EXTRA_REMINDER_KIND, next to the
     * appointment id under EXTRA_APPOINTMENT_ID.
     */
    const val KIND_DAY_BEFORE = "day_before"
    const val KIND_SAME_DAY_MORNING = "same_day_morning"
    const val EXTRA_APPOINTMENT_ID = "appointment_id"
    const val EXTRA_REMINDER_KIND = "reminder_kind"

    /**
     * Added to the id-derived offset in requestCode, to separate the two kinds' request codes.
     */
    private const val REQUEST_MORNING_BASE = 300000
    private const val REQUEST_DAY_BEFORE_BASE = 200000
    const val DAY_BEFORE_HOUR = 18 // 6:00 PM
    /**
     * Together with QUIET_UNTIL_HOUR this sets the window of 9:00 inclusive to 21:00 exclusive in
     * which a late day-before reminder may fire at once.
     */
    private const val QUIET_FROM_HOUR = 21 // 9:00 PM
    private const val QUIET_UNTIL_HOUR = 9 // 9:00 AM

    fun schedule(context: Context, appointment: Appointment) {
        // Cancelling first means a status change or a sent flag also removes any earlier alarm,
        // even when no new one gets scheduled.
        cancel(context, appointment.id)
        if (appointment.status in setOf(
                "CANCELED",
                "CONVERTED",
                "DONE",
                "NO_SHOW"
            )
        ) return

        when (appointment.reminderOption) {
            "DAY_BEFORE" -> {
                if (appointment.dayBeforeReminderSent) return
                // Null means no slot is left before the appointment, so no alarm is set.
                val trigger = dayBeforeTrigger(
                    appointmentTime = appointment.appointmentTime,
                    now = System.currentTimeMillis()
                ) ?: return
                scheduleAlarm(
                    context,
                    appointment.id,
                    KIND_DAY_BEFORE,
                    trigger,
                    REQUEST_DAY_BEFORE_BASE
                )
            }

            "SAME_DAY_MORNING" -> {
                if (appointment.morningReminderSent) return
                // The appointment's own calendar day at 7:30 local time; if that moment has
                // already passed, scheduleAlarm moves it to one second from now.
                val trigger = Calendar.getInstance().apply {
                    timeInMillis = appointment.appointmentTime
                    set(Calendar.HOUR_OF_DAY, 7)
                    set(Calendar.MINUTE, 30)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                scheduleAlarm(
                    context,
                    appointment.id,
                    KIND_SAME_DAY_MORNING,
                    trigger,
                    REQUEST_MORNING_BASE
                )
            }

            else -> Unit
        }
    }

    fun cancel(context: Context, appointmentId: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        cancelPendingIntent(context, alarmManager, appointmentId, KIND_DAY_BEFORE, REQUEST_DAY_BEFORE_BASE)
        cancelPendingIntent(context, alarmManager, appointmentId, KIND_SAME_DAY_MORNING, REQUEST_MORNING_BASE)
    }

    fun rescheduleAll(context: Context) {
        // Returns at once; any exception ends the whole pass silently, leaving the remaining rows
        // unscheduled.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = AppDatabase.getInstance(context).openHelper.readableDatabase
                db.query(
                    "SELECT * FROM appointments WHERE appointmentTime >= ? AND status NOT IN ('CANCELED','CONVERTED','DONE','NO_SHOW')",
                    arrayOf(System.currentTimeMillis().toString())
                ).use { cursor ->
                    val indexByName = cursor.columnNames.withIndex().associate { it.value to it.index }
                    // Columns are looked up by name, so getValue throws if one is missing, and the
                    // catch then ends the loop.
                    while (cursor.moveToNext()) {
                        val appointment = Appointment(
                            id = cursor.getLong(indexByName.getValue("id")),
                            customerId = cursor.getLong(indexByName.getValue("customerId")),
                            vehicleId = cursor.getLong(indexByName.getValue("vehicleId")),
                            reason = cursor.getString(indexByName.getValue("reason")),
                            appointmentTime = cursor.getLong(indexByName.getValue("appointmentTime")),
                            durationMinutes = cursor.getInt(indexByName.getValue("durationMinutes")),
                            note = cursor.getString(indexByName.getValue("note")),
                            status = cursor.getString(indexByName.getValue("status")),
                            reminderOption = cursor.getString(indexByName.getValue("reminderOption")),
                            dayBeforeReminderSent = cursor.getInt(indexByName.getValue("dayBeforeReminderSent")) != 0,
                            morningReminderSent = cursor.getInt(indexByName.getValue("morningReminderSent")) != 0,
                            convertedServiceRecordId = cursor.getLong(indexByName.getValue("convertedServiceRecordId"))
                        )
                        schedule(context, appointment)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Example: an appointment on Tuesday at 10:00 gives Monday at 18:00. If it is then Monday
     * 19:30, the alarm goes off one second later. At Monday 22:00 it moves to Tuesday 09:00, which
     * is kept because it is before 10:00. For a Tuesday 08:30 appointment, 09:00 is too late, so
     * the result is null.
     */
    fun dayBeforeTrigger(appointmentTime: Long, now: Long): Long? {
        var trigger = Calendar.getInstance().apply {
            timeInMillis = appointmentTime
            add(Calendar.DAY_OF_MONTH, -1)
            set(Calendar.HOUR_OF_DAY, DAY_BEFORE_HOUR)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        if (trigger <= now) {
            val nowCal = Calendar.getInstance().apply { timeInMillis = now }
            val hour = nowCal.get(Calendar.HOUR_OF_DAY)
            if (hour in QUIET_UNTIL_HOUR until QUIET_FROM_HOUR) {
                trigger = now + 1_000L
                if (trigger >= appointmentTime) return null
            } else {
                // An hour of 21 or later moves to 9:00 tomorrow; an hour before 9 gives 9:00
                // today.
                trigger = Calendar.getInstance().apply {
                    timeInMillis = now
                    if (hour >= QUIET_FROM_HOUR) add(Calendar.DAY_OF_MONTH, 1)
                    set(Calendar.HOUR_OF_DAY, QUIET_UNTIL_HOUR)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                if (trigger >= appointmentTime) return null
            }
        }
        return trigger
    }

    private fun scheduleAlarm(
        context: Context,
        appointmentId: Long,
        kind: String,
        triggerAt: Long,
        base: Int
    ) {
        val now = System.currentTimeMillis()
        // A trigger time that is already due is pushed one second ahead, so the alarm still goes
        // off soon.
        val safeTrigger = if (triggerAt <= now) {
            now + 1_000L
        } else {
            triggerAt
        }
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = pendingIntent(context, appointmentId, kind, base)
        try {
            // Exact alarms are used only on API 31 and above when permission is granted; otherwise
            // the system may delay the inexact alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                alarmManager.canScheduleExactAlarms()
            ) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    safeTrigger,
                    pending
                )
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pending)
            }
        } catch (_: SecurityException) {
            // Covers the exact-alarm permission being revoked between the check and the call.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pending)
        }
    }

    /**
     * Example: for id 123456, 123456 % 100000 = 23456, so the morning code is 300000 + 46912 + 1 =
     * 346913 and the day-before code is 200000 + 46912 = 246912.
     */
    private fun requestCode(id: Long, kind: String, base: Int): Int {
        val modded = (id % 100000).toInt()
        val parity = if (kind == KIND_SAME_DAY_MORNING) 1 else 0
        return base + (modded * 2) + parity
    }

    /**
     * PendingIntent matching ignores extras, so only the request code tells alarms apart;
     * FLAG_UPDATE_CURRENT reuses a matching intent and replaces its extras.
     */
    private fun pendingIntent(context: Context, id: Long, kind: String, base: Int): PendingIntent {
        val intent = Intent(context, AppointmentReminderReceiver::class.java).apply {
            putExtra(EXTRA_APPOINTMENT_ID, id)
            putExtra(EXTRA_REMINDER_KIND, kind)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode(id, kind, base),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun cancelPendingIntent(
        context: Context,
        alarmManager: AlarmManager,
        id: Long,
        kind: String,
        base: Int
    ) {
        // Rebuilding an equal PendingIntent and cancelling it in both AlarmManager and itself
        // removes the alarm and makes the token invalid.
        val pending = pendingIntent(context, id, kind, base)
        alarmManager.cancel(pending)
        pending.cancel()
    }
}
