/*
 * Fetches the server's list of deleted items, shows them in a single-select dialog and, after a
 * preview confirmation, restores the chosen one. Each label is the title plus the deleter's name,
 * and repeated labels get a position suffix so that indexOf maps the pick back to its item.
 * Restoring first pulls the full state and saves its seed, then calls restore. A restored finance
 * reset also gets invalidation, which is given that earlier pulled state.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** لیست حذف‌شده‌های ۳۰ روز اخیر. انتخاب یکی → پیش‌نمایش ↔ برگرداندن. */
suspend fun showDeletedDialog(activity: AppCompatActivity, token: String) {
    try {
        val arr = withContext(Dispatchers.IO) { WorkspaceApi.listDeleted(activity, token) }
        // An empty list shows a message and returns without opening the selection dialog.
        if (arr.length() == 0) {
            GlassDialog.showMessage(activity, "حذف‌شده‌ها", "در ۳۰ روز اخیر چیزی حذف نشده است.")
            return
        }
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }
        val titles = items.map { d ->
            val by = d.optString("deleted_by")
            d.optString("title") + (if (by.isNotBlank()) " (حذف توسط $by)" else "")
        }.let { raw ->
            raw.mapIndexed { i, t ->
                if (raw.count { it == t } > 1) "$t (${PersianDateUtils.toPersianDigits((i + 1).toString())})" else t
            }
        }
        GlassDialog.showSingleSelect(
            activity, "کدام برگردد؟", titles, onSelected = { picked ->
                val d = items[titles.indexOf(picked)]
                val restID = d.optString("id")
                GlassDialog.showConfirm(activity, "پیش‌نمایش پیش از برگرداندن",
                    FinanceReset.previewMessage(d), "برگردان", "نه",
                    onConfirmed = {
                        activity.lifecycleScope.launch {
                            try {
                                // The full pull happens before the restore, so the state later
                                // passed to invalidation does not include the restored item.
                                val full = withContext(Dispatchers.IO) { SyncEngine.pullFull(activity, token) }
                                SyncPrefs.setSeed(activity, full.mySeed)
                                withContext(Dispatchers.IO) { WorkspaceApi.restore(activity, token, restID) }
                                // پس از برگرداندن بازنشانی مالی، دلتاهای وابسته باطل می‌شوند
                                if (d.optString("type") == "finance_reset") {
                                    withContext(Dispatchers.IO) { SyncEngine.invalidateAfterFinanceReset(activity, full, d) }
                                }
                                GroupAccount.toast(activity, "برگردانده شد ${PersianDateUtils.toPersianDigits("✅")}")
                            } catch (e: Exception) {
                                // This catch is needed because the restore runs in its own
                                // coroutine, outside the outer try.
                                GroupAccount.toast(activity, UserMessages.friendly(e))
                            }
                        }
                    })
            }
        )
    } catch (e: Exception) {
        // This catch covers only fetching the list and building the dialogs.
        GroupAccount.toast(activity, UserMessages.friendly(e))
    }
}
