/*
 * Rechecks the license while ignoring its failures, redraws the subscription card and workshop
 * name, then waits 800 ms before stopping the swipe spinner and toasting; the toast mentions
 * background sync only when a workspace token exists.
 */
package ir.dordabex.customermanager

import android.widget.Toast
import kotlinx.coroutines.delay

suspend fun DashboardActivity.refreshAfterPull() {
    try {
        LicenseChecker.check(this)
    } catch (_: Exception) {
        // خطای بررسی لایسنس نادیده گرفته می‌شود.
    }
    updateSubscriptionCard()
    binding.textWorkshopName.text = WorkshopPrefs.getWorkshopName(this)
    delay(800)
    binding.swipeRefresh.isRefreshing = false
    Toast.makeText(
        this,
        if (WorkspacePrefs.token(this) != null)
            "به‌روز شد؛ همگام‌سازی در پس‌زمینه ادامه دارد"
        else "به‌روز شد",
        Toast.LENGTH_SHORT
    ).show()
}
