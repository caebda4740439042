package ir.dordabex.customermanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * گیرندهٔ پیامک یادآوری نوبت.
 *
 * `onReceive` روی thread اصلی اجرا می‌شود و `goAsync()` یک pending result می‌دهد؛
 * باید در هر مسیر `pendingResult.finish()` فراخوانده شود.
 *
 * قبل از هر کاری `RoleGuard.mayAutoSms(context)` چک می‌شود — اگر اجازه نداشته باشد،
 * هیچ پیامکی ارسال نمی‌شود.
 */
class AppointmentReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // These checks come before goAsync, so returning here needs no finish call.
        if (DatabaseVersionGuard.isDowngrade(context)) return
        if (!RoleGuard.mayAutoSms(context)) return
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appointmentId = intent.getLongExtra("appointment_id", 0L)
                val kind = intent.getStringExtra("reminder_kind") ?: ""
                // 0 is the default when the extra is missing, so it stands for no appointment.
                if (appointmentId == 0L) return@launch
                val db = AppDatabase.getInstance(appContext)
                val appointment = db.appointmentDao().getById(appointmentId) ?: return@launch
                // دو شرط: وضعیت غیر پایانی + فلگ همان نوع یادآوری هنوز false.
                if (appointment.status in listOf(
                        "CANCELED", "CONVERTED",
                        "DONE", "NO_SHOW"
                    )
                ) return@launch
                // Only a matching kind, option and unset flag proceeds. An empty or unknown kind
                // counts as already sent and is skipped.
                val alreadySent = if (kind == "day_before")
                    (appointment.reminderOption != "DAY_BEFORE" || appointment.dayBeforeReminderSent)
                else
                    (kind != "same_day_morning" || appointment.reminderOption != "SAME_DAY_MORNING" || appointment.morningReminderSent)
                if (alreadySent) return@launch

                // اگر ارسال خودکار پیامک خاموش باشد یا مجوز SEND_SMS نداشته باشیم
                // → یادآوری را به عنوان یک اعلان محلی نشان بده.
                val autoSendOn = ReminderPrefs.isAutoSendEnabled(appContext)
                val canSendSms = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.SEND_SMS) ==
                        PackageManager.PERMISSION_GRANTED
                if (!autoSendOn || !canSendSms) {
                    NotificationHelper.showAppointmentReminderNotification(appContext, 1)
                    return@launch   // فلگ ارسال علامت نمی‌خورد
                }

                val customer = db.customerDao().getById(appointment.customerId) ?: return@launch
                val message = AppointmentMessageHelper.buildReminderMessage(appContext, customer, appointment)
                try {
                    val smsManager = SmsGateway.manager(appContext)
                    val parts = smsManager.divideMessage(message)
                    smsManager.sendMultipartTextMessage(customer.phone, null, parts, null, null)
                } catch (e: SmsGateway.SimUnavailableException) {
                    // Rethrown so the outer handler reports the SIM-unavailable case with true.
                    // Other send errors report false and leave the flag unset.
                    throw e
                } catch (e: Exception) {
                    runCatching { NotificationHelper.showAppointmentSmsFailedNotification(appContext, false) }
                    return@launch
                }
                // Reached only after the send call returns without throwing. The else branch can
                // only mean same_day_morning, because every other kind returned earlier.
                if (kind == "day_before") {
                    db.appointmentDao().markDayBeforeReminderSent(appointment.id)
                } else {
                    db.appointmentDao().markMorningReminderSent(appointment.id)
                }
            } catch (e: SmsGateway.SimUnavailableException) {
                runCatching { NotificationHelper.showAppointmentSmsFailedNotification(appContext, true) }
            } catch (e: Exception) {
                // خطاهای خارج از ارسال پیامک نادیده گرفته می‌شوند
            } finally {
                // Runs on every return@launch path, so the pending result from goAsync is always
                // finished.
                pendingResult.finish()
            }
        }
    }
}
