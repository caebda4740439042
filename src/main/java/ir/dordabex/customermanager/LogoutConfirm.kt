package ir.dordabex.customermanager

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * تأیید خروج از حساب؛ اگر تغییرهای ارسال‌نشده باشد، هشدار با تعداد آن‌ها می‌دهد.
 * در صورت تأیید، تنظیمات محلی پاک، جلسه‌ی سرور در پس‌زمینه بسته و صفحه‌ی ورود باز می‌شود.
 */
suspend fun confirmLogout(activity: AppCompatActivity, token: String) {
    // If counting fails, the count falls back to 0 and the plain re-login message is shown instead
    // of the warning.
    val pending = withContext(Dispatchers.IO) {
        try { SyncEngine.pendingCount(activity) } catch (e: Exception) { 0 }
    }
    val msg = if (pending > 0)
        PersianDateUtils.toPersianDigits(pending.toString()) +
            " تغییر شما هنوز ارسال نشده است. اگر خارج شوید، این تغییرها فقط با ورود دوباره‌ی خودتان روی همین گوشی ارسال می‌شوند و تا آن وقت کس دیگری نمی‌تواند روی این گوشی وارد شود (مگر مدیر/شریک آن‌ها را دور بریزد). بهتر است اول «همگام‌سازی همین حالا» را بزنید."
    else
        "برای ورود دوباره، نام و پین لازم است."
    // Nothing is cleared or closed unless the user confirms.
    GlassDialog.showConfirm(activity, "خروج از حساب", msg, onConfirmed = {
        // تنظیمات فضای کاری محلی را پاک کن.
        WorkspacePrefs.clear(activity)
        // جلسه‌ی سرور را در پس‌زمینه حذف کن؛ خطا نادیده گرفته می‌شود.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try { WorkspaceApi.logout(activity, token) } catch (e: Exception) { }
        }
        activity.startActivity(Intent(activity, WorkspaceLoginActivity::class.java)
            .putExtra("gate", true))
    })
}
