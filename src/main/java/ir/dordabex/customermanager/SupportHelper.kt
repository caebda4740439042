package ir.dordabex.customermanager

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * "Support / Share app" — opens the user's own messenger with a pre-filled
 * message (see [MessengerHelper]), or the standard share sheet.
 */
object SupportHelper {

    /** Support's WhatsApp line. */
    const val SUPPORT_WHATSAPP_NUMBER = "09000000000"

    /**
     * Opens WhatsApp to the support line, prefilled with the workshop/user
     * info and a prompt to describe the support request.
     */
    fun openWhatsApp(context: Context) {
        // Empty names are shown as a dash so the message never has a blank field.
        val workshop = WorkshopPrefs.getWorkshopName(context).ifEmpty { "—" }
        val owner = WorkshopPrefs.getOwnerName(context).ifEmpty { "—" }
        // The message ends with a line break so the user types the request below the prompt.
        val message =
            "سلام، من از نرم‌افزار مدیریت تعمیرگاه استفاده می‌کنم.\n" +
            "نام تعمیرگاه: $workshop\n" +
            "نام کاربر: $owner\n" +
            "موضوع درخواست پشتیبانی:\n"
        MessengerHelper.sendWhatsApp(context, SUPPORT_WHATSAPP_NUMBER, message)
    }

    /** Share-the-app flow with the standard Android chooser. */
    fun shareApp(context: Context) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, InviteText.TEXT)
        }
        AppLock.expectReturn()
        val chooser = Intent.createChooser(sendIntent, "معرفی برنامه با…")
        // A non-Activity context (e.g. Application) needs a new task to start an activity.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
