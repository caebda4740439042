/*
 * Turns a CallerIdInfo.Info into a heads-up notification that is readable on the lock screen, with
 * one tap target that opens CallerIdActivity and action buttons chosen by whether the caller is a
 * known customer. Two fixed notification ids keep the ringing prompt and the post-call summary
 * apart, and show cancels whichever is stale before posting, so at most one of each is visible.
 * The channel is (re)registered on every show call, so callers need no setup step.
 */
package ir.dordabex.customermanager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

/**
 * Shows a high-priority heads-up notification with the caller's customer details,
 * including while the phone is locked, and a summary once the call has ended.
 */
object CallerIdNotificationHelper {

    const val CHANNEL_ID = "caller_id_channel"
    private const val CHANNEL_NAME = "شناسایی مشتری هنگام تماس"
    private const val NOTIFICATION_ID = 3101
    /** Distinct, post-call notification id so it never collides with an "incoming" prompt. */
    private const val AFTER_CALL_NOTIFICATION_ID = 3102

    fun show(context: Context, number: String, info: CallerIdInfo.Info,
             afterCall: Boolean = false, answered: Boolean = true) {
        // Runs before any notify so the channel exists on Android O and later; without it the
        // notification would not be shown there.
        createChannel(context)

        val intent = Intent(context, CallerIdActivity::class.java).apply {
            putExtra("incoming_number", number)
            putExtra("incoming_customer_id", info.customerId)
            putExtra("incoming_known", info.known)
            // CLEAR_TOP without SINGLE_TOP closes a CallerIdActivity already open and starts it
            // again with this call's extras, instead of stacking another.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        // Request code 3101 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // overwrites its extras with this call's number and customer id.
        val contentIntent = PendingIntent.getActivity(
            context, NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The after-call titles rewrite only the first match of the incoming prefix; the
        // unknown-number title lacks it, so it stays unchanged apart from the appended ending.
        val title = when {
            !afterCall -> info.title
            // Distinguish missed vs answered calls.
            !answered -> info.title.replaceFirst("تماس از", "تماس بی‌پاسخ از")
            else -> info.title.replaceFirst("تماس از", "تماس با") + " تمام شد"
        }
        // The collapsed view shows only the first info line, or nothing when lines is empty; the
        // big-text style shows them all.
        val text = info.lines.firstOrNull().orEmpty()

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(info.lines.joinToString("\n")))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(contentIntent)

        // Row of in-notification actions so the user can jump into a known
        // customer's detail or book an appointment for that caller in one tap,
        // or register an unknown caller as a new customer.
        if (info.known && info.customerId != 0L) {
            // Only a known caller with a real id gets these actions; customerId 0 means no
            // customer row.
            builder.addAction(
                android.R.drawable.ic_menu_view, "پرونده",
                activityIntent(context, 1, Intent(context, CustomerDetailActivity::class.java)
                    .putExtra("customer_id", info.customerId))
            )
            builder.addAction(
                android.R.drawable.ic_menu_my_calendar, "نوبت جدید",
                activityIntent(context, 2, Intent(context, AddEditAppointmentActivity::class.java)
                    .putExtra("customer_id", info.customerId))
            )
        } else {
            builder.addAction(
                android.R.drawable.ic_menu_add, "ثبت مشتری",
                activityIntent(context, 3, Intent(context, AddEditCustomerActivity::class.java).apply {
                    // The phone-book name is added only when CallerIdInfo found one, leaving the
                    // form's name empty otherwise.
                    putExtra("prefill_phone", number)
                    info.contactName?.let { putExtra("prefill_name", it) }
                })
            )
        }

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (afterCall) {
            // Replace the ringing prompt with a call-summary notification.
            manager.cancel(NOTIFICATION_ID)
            // Cancelling the summary id before notifying posts a fresh summary instead of updating
            // an earlier one in place.
            manager.cancel(AFTER_CALL_NOTIFICATION_ID)
            manager.notify(
                AFTER_CALL_NOTIFICATION_ID,
                builder.setWhen(System.currentTimeMillis()).setShowWhen(true).build()
            )
        } else {
            // A new incoming call clears any leftover summary from the previous call.
            manager.cancel(AFTER_CALL_NOTIFICATION_ID)
            manager.notify(NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Slots 1–3 give request codes 3102–3104, distinct from the content intent's 3101, so each
     * button keeps its own target and extras.
     */
    private fun activityIntent(context: Context, slot: Int, intent: Intent): PendingIntent {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, NOTIFICATION_ID + slot, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        context.getSystemService(NotificationManager::class.java)?.cancel(AFTER_CALL_NOTIFICATION_ID)
    }

    private fun createChannel(context: Context) {
        // Channels do not exist before Android O; the builder's channel id is ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "نمایش اطلاعات مشتری هنگام دریافت تماس"
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Registering an existing channel id again does not change the importance the user may
        // have set; only name and description are updated.
        manager.createNotificationChannel(channel)
    }
}
