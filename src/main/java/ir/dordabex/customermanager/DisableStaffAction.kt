/*
 * Asks the user to confirm, then disables the staff member with the JSON's id on the server and
 * reloads the staff list. As a no-argument function object it can be handed to any click callback.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DisableStaffAction(
    private val activity: AppCompatActivity,
    private val staff: JSONObject,
    private val token: String,
) : () -> Unit {
    override fun invoke() {
        GlassDialog.showConfirm(
            activity,
            "غیرفعال‌کردن",
            "«${staff.getString("display_name")}» دیگر نمی‌تواند وارد شود. ادامه می‌دهید؟",
            onConfirmed = {
                activity.lifecycleScope.launch {
                    try {
                        // The request runs on the IO dispatcher. The launched coroutine is tied to
                        // the activity's lifecycle.
                        withContext(Dispatchers.IO) {
                            WorkspaceApi.disableStaff(
                                activity,
                                token,
                                staff.getString("id"),
                            )
                        }
                        GroupAccount.showStaff(activity, token)
                    } catch (e: Exception) {
                        // Any exception lands here. Only an ApiException's message is shown, and
                        // anything else, or a null message, gets the generic fallback text.
                        GroupAccount.toast(
                            activity,
                            (e as? WorkspaceApi.ApiException)?.message ?: "خطا",
                        )
                    }
                }
            },
        )
    }
}
