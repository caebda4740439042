/*
 * Imports a backup from the given URI through BackupHelper.importFromUri and reports the result in
 * a long toast. Any Exception becomes an error toast built with UserMessages.friendly.
 */
package ir.dordabex.customermanager

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class OpenBackupLauncherImport(
    private val activity: SettingsActivity,
    private val uri: android.net.Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val c = activity
        try {
            val r = BackupHelper.importFromUri(c, uri)
            // When the result is settingsOnly, a fixed settings-restored message without counts is
            // shown. Otherwise the toast lists how many customers, vehicles, services,
            // appointments and intakes were restored.
            Toast.makeText(
                c,
                (
                    if (r.settingsOnly) "تنظیمات تعمیرگاه (آدرس، کارت‌ها، خدمات و فهرست‌ها) بازیابی شد. " +
                        "اطلاعات مشتری‌ها در پلن گروهی از سرور می‌آید."
                    else "بازیابی شد: " + r.customers + " مشتری، " + r.vehicles + " خودرو، " + r.services + " خدمت، " + r.appointments + " نوبت، " + r.intakes + " پذیرش"
                ),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                c,
                "خطا در بازیابی: " + UserMessages.friendly(e),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
