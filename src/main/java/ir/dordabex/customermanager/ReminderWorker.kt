/*
 * Sends automatic SMS reminders for service records that have come due, or posts a notification
 * when it cannot send. doWork first checks several gates: database version, device role, the send
 * window and holidays. It then gathers due legacy records and structured reminders turned into the
 * same record shape, plus, when enabled, reminders whose predicted mileage has been reached. Each
 * record is texted to its vehicle's customer and marked sent through ReminderRefs. Every path
 * except a failed mark or cancellation returns Result.success, so WorkManager never retries a run.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException

/**
 * Background worker that sends auto SMS reminders to customers whose
 * service records are due.
 *
 * If auto-send is disabled in prefs, SMS permission is missing or no SIM
 * is available, it shows a notification instead.
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Never send while running on an older APK than the database.
        if (DatabaseVersionGuard.isDowngrade(applicationContext)) return Result.success()

        // Only devices whose role allows it send SMS automatically.
        if (!RoleGuard.mayAutoSms(applicationContext)) return Result.success()

        val db = AppDatabase.getInstance(applicationContext)
        val dao = db.serviceRecordDao()
        val vehicleDao = db.vehicleDao()
        val customerDao = db.customerDao()

        // One timestamp is taken so the window check, holiday lookup and due queries all judge the
        // same instant.
        val now = System.currentTimeMillis()

        // Outside the send window or on a holiday: no auto-SMS this run.
        if (!ReminderSchedule.isWithinSendWindow(now) ||
            HolidayCalendar.infoFor(applicationContext, now).isHoliday
        ) return Result.success()

        val reminderDao = db.serviceReminderDao()

        // A record returned for its mileage waits until its date or its vehicle's recorded mileage.
        val dueRecords = dao.getDueForAutoReminder(now).filter {
            it.dueDate <= now || (vehicleDao.getById(it.vehicleId)?.currentMileage ?: 0L) >= it.dueMileageKm
        }.toMutableList()
        // Structured reminders are virtualized into service records so they
        // ride the same path as legacy records.
        dueRecords.addAll(
            ReminderRefs.virtualize(db, reminderDao.getDueForAutoReminder(now))
        )

        // Predicted-mileage trigger: a vehicle whose estimated mileage has
        // reached a reminder's target mileage gets the reminder too.
        if (ReminderPrefs.isPredictedMileageEnabled(applicationContext) &&
            EntitlementManager.isFeatureAllowed(
                applicationContext, EntitlementManager.Feature.REMINDERS)
        ) {
            // IDs already picked by date are excluded, so a reminder due by both date and mileage
            // is added only once.
            val alreadyDue = dueRecords.map { it.id }.toSet()
            val candidates = (dao.getPendingMileageReminders() +
                ReminderRefs.virtualize(db, reminderDao.getPendingMileage()))
                .filter { it.notifyEnabled && it.id !in alreadyDue }
            val estimates = MileageEstimates.forVehicles(
                applicationContext, candidates.map { it.vehicleId })
            for (reminder in candidates) {
                // Vehicles with no mileage estimate are skipped rather than treated as due.
                val estimate = estimates[reminder.vehicleId] ?: continue
                // The reminder is due if the predicted date for reaching its target mileage is at
                // or before now. For example, a prediction of yesterday adds it, and one of next
                // week does not.
                if (MileagePredictor.dateForKm(
                        estimate, reminder.dueMileageKm) <= now) {
                    dueRecords += reminder
                }
            }
        }

        // With nothing due, no notification is shown either.
        if (dueRecords.isEmpty()) return Result.success()

        // If auto-send is disabled, fall back to showing a notification
        if (!ReminderPrefs.isAutoSendEnabled(applicationContext)) {
            // The notification carries only the count of due records, not their details.
            NotificationHelper.showReminderNotification(applicationContext, dueRecords.size)
            return Result.success()
        }

        // Check SEND_SMS permission
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            NotificationHelper.showReminderNotification(applicationContext, dueRecords.size)
            return Result.success()
        }

        // A missing SIM becomes null, so it takes the same notification fallback as disabled
        // auto-send and missing permission.
        val smsManager: SmsManager? = try {
            SmsGateway.manager(applicationContext)
        } catch (_: SmsGateway.SimUnavailableException) {
            null
        }

        if (smsManager == null) {
            NotificationHelper.showReminderNotification(applicationContext, dueRecords.size)
            return Result.success()
        }

        for (record in dueRecords) {
            try {
                // A record whose vehicle or customer is missing is skipped without being marked
                // sent.
                val vehicle = vehicleDao.getById(record.vehicleId) ?: continue
                val customer = customerDao.getById(vehicle.customerId) ?: continue

                val message = ReminderPrefs.buildMessage(
                    applicationContext, customer, record, vehicle
                )
                // Long messages are split into SMS-sized parts. The null intents mean no sent or
                // delivery callbacks, so marking happens right after the hand-off, not on
                // confirmed delivery.
                val parts = smsManager.divideMessage(message)
                smsManager.sendMultipartTextMessage(customer.phone, null, parts, null, null)

            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Skip individual failures silently
                continue
            }

            // Mark SMS sent — source-aware. A failure here ends the run instead of sending more.
            ReminderRefs.markSent(db, record.id)
        }

        // Success is returned even when some individual sends threw.
        return Result.success()
    }
}
