/*
 * Deletes the appointment matching the feed item's refId and shows a toast; if none matches,
 * nothing happens.
 */
package ir.dordabex.customermanager

import android.widget.Toast

suspend fun DashboardActivity.deleteDashboardItem(item: DashboardFeedItem) {
    val dao = AppDatabase.getInstance(application)
    val a = dao.appointmentDao().getById(item.refId)
    if (a != null) {
        dao.appointmentDao().delete(a)
        Toast.makeText(this, "نوبت حذف شد", Toast.LENGTH_SHORT).show()
    }
}
