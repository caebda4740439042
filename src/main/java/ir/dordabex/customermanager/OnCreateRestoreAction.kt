/*
 * Restores the workshop profile from the server and shows a long toast whose text depends only on
 * the boolean result.
 */
package ir.dordabex.customermanager

import android.widget.Toast

internal class OnCreateRestoreAction(
    private val activity: SettingsActivity
) : Function0<Unit> {
    override fun invoke() {
        val ok = WorkshopProfileSync.restoreFromServer(activity)
        Toast.makeText(
            activity,
            if (ok) "مشخصات تعمیرگاه از سرور بازیابی شد" else "بازیابی انجام نشد",
            Toast.LENGTH_LONG
        ).show()
    }
}
