/*
 * Writes a backup to the given document URI through BackupHelper.exportToUri. It then shows a long
 * toast whose text BackupCopyRules.savedMessage builds from the returned verdict and a success
 * text. A failure of any Exception type becomes an error toast instead of propagating.
 */
package ir.dordabex.customermanager

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class CreateBackupLauncherExport(
    private val activity: SettingsActivity,
    private val uri: android.net.Uri
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val c = activity
        try {
            val verdict = BackupHelper.exportToUri(c, uri)
            Toast.makeText(
                c,
                BackupCopyRules.savedMessage(verdict, "پشتیبان با موفقیت ذخیره شد"),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                c,
                "خطا در تهیه پشتیبان: " + UserMessages.friendly(e),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
