package ir.dordabex.customermanager

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** به‌روزرسانی متن وضعیت همگام‌سازی (تعداد صف هنوز ارسال‌نشده + وضعیت داده). */
suspend fun updateSyncStatus(status: TextView, activity: AppCompatActivity) {
    // If counting fails, no outbox line is added.
    val pending = withContext(Dispatchers.IO) { try { SyncEngine.pendingCount(activity) } catch (e: Exception) { null } }
    val extra = if (pending == null) "" else if (pending > 0) "\n${PersianDateUtils.toPersianDigits(pending.toString())} تغییر هنوز ارسال نشده" else "\nهمه‌ی تغییرها ارسال شده"
    // This appends, so the caller must set the base status text first.
    status.append(extra)
    // وضعیت داده، فقط اگر متنی برای نمایش داشته باشد.
    val eff = AccountContext.effectiveDataRole(SyncPrefs.dataRole(activity), SyncPrefs.lastMemberRole(activity))
    val ds = AccountContext.dataStatusText(eff, SyncPrefs.financeIncomplete(activity), SyncPrefs.resetPending(activity))
    if (ds.isNotEmpty()) status.append("\n$ds")
}
