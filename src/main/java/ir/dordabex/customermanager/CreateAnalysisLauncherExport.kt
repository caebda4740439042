/*
 * Exports an analysis copy of the data to the given document URI and reports the outcome in a long
 * toast. Any Exception thrown during the export is turned into an error toast built with
 * UserMessages.friendly, so the coroutine does not end by throwing.
 */
package ir.dordabex.customermanager

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class CreateAnalysisLauncherExport(
    private val activity: SettingsActivity,
    private val uri: android.net.Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val c = activity
        try {
            // The result of RoleGuard.isLimited is passed as the third argument, so the export can
            // vary with the user's role.
            val verdict = BackupHelper.exportAnalysisToUri(
                c,
                uri,
                RoleGuard.isLimited(c)
            )
            // The toast text comes from BackupCopyRules.savedMessage, given the export's verdict
            // and the analysis success text.
            Toast.makeText(
                c,
                BackupCopyRules.savedMessage(
                    verdict,
                    "نسخه برای تحلیل ذخیره شد. آن را به هوش مصنوعی بدهید؛ خودش اول توضیح می‌دهد چه اطلاعاتی دارد."
                ),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                c,
                "خطا در ساخت نسخه برای تحلیل: " + UserMessages.friendly(e),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
