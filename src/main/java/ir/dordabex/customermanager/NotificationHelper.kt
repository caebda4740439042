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
 * اعلان‌های سیستمی برنامه: یادآوری سرویس مشتریان، یادآوری پیامکی نوبت‌ها و
 * اعلان «ارسال پیامک نوبت ناموفق». همه در یک کانال ساخته می‌شوند.
 */
object NotificationHelper {

    /**
     * All three notifications share this channel, so the user's sound and importance settings for
     * it apply to every one of them.
     */
    private const val CHANNEL_ID = "reminder_channel"
    /**
     * Each kind has its own ID, so a new post replaces only the previous notification of the same
     * kind.
     */
    const val NOTIFICATION_ID = 2001
    const val NOTIFICATION_ID_APPOINTMENT = 2002
    const val NOTIFICATION_ID_APPOINTMENT_FAILED = 2003

    /** ساخت کانال اعلان؛ فراخوانی دوباره بی‌خطر است. */
    fun createChannel(context: Context) {
        // Channels exist only from API 26; on older versions the builder ignores the channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "یادآوری سرویس مشتریان",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "اعلان برای مشتریانی که زمان یادآوری سرویس آن‌ها رسیده است"
        }
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    /**
     * اعلان تعداد مشتریانی که زمان یادآوری سرویس‌شان رسیده است. با ضربه، برنامه
     * در صفحهٔ یادآوری‌ها باز می‌شود.
     */
    fun showReminderNotification(context: Context, count: Int) {
        // On API 26 and later a post to a channel that does not exist is not shown, so the channel
        // is ensured first.
        createChannel(context)

        val intent = Intent(context, RemindersActivity::class.java)
        // The request code differs per notification (0, 1, 3), so FLAG_UPDATE_CURRENT never
        // rewrites another notification's PendingIntent. FLAG_IMMUTABLE is mandatory from API 31.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A count of 0 is not filtered here and still posts a notification.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("یادآوری سرویس مشتریان")
            .setContentText("$count مشتری به زمان یادآوری سرویس رسیده‌اند. برای ارسال پیامک ضربه بزنید.")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        context.getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * اعلان نوبت‌هایی که به یادآوری پیامکی نیاز دارند. با ضربه، برنامه در صفحهٔ
     * «برنامهٔ امروز» باز می‌شود.
     */
    fun showAppointmentReminderNotification(context: Context, count: Int) {
        createChannel(context)

        val intent = Intent(context, TodayScheduleActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("یادآوری نوبت")
            .setContentText("$count نوبت نیاز به یادآوری پیامکی دارند. برای مشاهده ضربه بزنید.")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        context.getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID_APPOINTMENT, notification)
    }

    /**
     * اعلان «ارسال پیامک نوبت ناموفق»؛ اگر [simProblem] باشد، متن می‌گوید سیم‌کارت
     * انتخاب‌شده برای پیامک در دسترس نیست. با ضربه، برنامه در صفحهٔ «برنامهٔ امروز»
     * باز می‌شود تا ارسال دستی انجام شود.
     */
    fun showAppointmentSmsFailedNotification(context: Context, simProblem: Boolean) {
        createChannel(context)

        val intent = Intent(context, TodayScheduleActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            3,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val text = if (simProblem) {
            "یادآوری پیامکی نوبت فرستاده نشد: سیم‌کارت انتخاب‌شده برای پیامک در دسترس نیست. " +
                "برای ارسال دستی ضربه بزنید."
        } else {
            "یادآوری پیامکی نوبت فرستاده نشد. برای ارسال دستی ضربه بزنید."
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("یادآوری نوبت فرستاده نشد")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        context.getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID_APPOINTMENT_FAILED, notification)
    }
}
