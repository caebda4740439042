/*
 * Restores the deleted item that matches a label the user picked. It calls WorkspaceApi.restore
 * off the main thread, then triggers a sync and reports how many rows came back.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class DeletedItemPicker(
    private val items: List<JSONObject>,
    private val labels: List<String>,
    private val activity: AppCompatActivity,
    private val token: String,
) : (String) -> Unit {
    override operator fun invoke(picked: String) {
        // items and labels are parallel lists matched by index. A label that is not found gives
        // -1, which is raised to 0, so the first item is restored.
        val it = items[labels.indexOf(picked).coerceAtLeast(0)]
        activity.lifecycleScope.launch {
            try {
                val n = withContext(Dispatchers.IO) {
                    // The item must carry "table" and "sync_id" strings; a missing key throws, and
                    // the catch below reports it.
                    WorkspaceApi.restore(activity, token, it.getString("table"), it.getString("sync_id"))
                }
                // A sync is kicked only after the restore returns without throwing.
                SyncWorker.kick(activity)
                // n is the count returned by restore, shown in Persian digits; failures go through
                // UserMessages.friendly instead.
                GroupAccount.toast(activity, "بازگردانده شد (${PersianDateUtils.toPersianDigits(n.toString())} مورد)؛ ظرف چند ثانیه روی همه\u200cی گوشی\u200cها دیده می\u200cشود")
            } catch (e: Exception) { GroupAccount.toast(activity, UserMessages.friendly(e)) }
        }
    }
}
