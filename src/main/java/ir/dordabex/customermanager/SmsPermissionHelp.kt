package ir.dordabex.customermanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * متن و پنجرهٔ «مجوز ارسال پیامک داده نشد».
 */
object SmsPermissionHelp {

    const val DENIED_TITLE = "مجوز ارسال پیامک داده نشد"

    /**
     * The last paragraph matches LINE word for word, so change both together.
     */
    const val DENIED_TEXT =
        "بدون این مجوز برنامه نمی‌تواند پیامک بفرستد و این پیامک فرستاده نشد. از " +
            "«تنظیمات برنامه ← مجوزها ← پیامک» اجازه دهید و دوباره امتحان کنید.\n\n" +
            "اگر دکمه کار نکرد: تنظیمات گوشی ← برنامه‌ها ← آسا اپ ← سه‌نقطه ← " +
            "Allow restricted settings، و دوباره امتحان کنید (راهنما ← پیامک)."

    /** راهنمای Allow restricted settings به‌تنهایی. */
    const val LINE =
        "اگر دکمه کار نکرد: تنظیمات گوشی ← برنامه‌ها ← آسا اپ ← سه‌نقطه ← " +
            "Allow restricted settings، و دوباره امتحان کنید (راهنما ← پیامک)."

    /**
     * پنجرهٔ رد مجوز با دکمهٔ باز کردن تنظیماتِ همین برنامه. onClosed پس از بسته شدن پنجره،
     * یا بی‌درنگ اگر Activity در حال پایان باشد، صدا زده می‌شود.
     */
    fun showDenied(a: Activity, onClosed: (() -> Unit)? = null) {
        // A finishing Activity cannot show a dialog. onClosed still runs so the caller's flow
        // continues.
        if (a.isFinishing || a.isDestroyed) {
            onClosed?.invoke()
            return
        }
        // The dismiss listener fires for either button, so onClosed runs once per shown dialog.
        GlassDialog.showConfirm(
            a,
            DENIED_TITLE,
            DENIED_TEXT,
            "باز کردن تنظیمات برنامه",
            "بستن"
        ) {
            try {
                // Failure to open the settings screen is swallowed.
                AppLock.expectReturn()
                a.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.packageName))
                )
            } catch (_: Exception) {
            }
        }.setOnDismissListener { onClosed?.invoke() }
    }
}
