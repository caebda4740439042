/*
 * Applies the role chosen in the picker. If it differs from the current one, the change is sent to
 * the server, a notice is shown and the staff list is reloaded.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SaveRoleChangeAction(
    private val picker: GroupAccount.RolePicker,
    private val current: String,
    private val activity: AppCompatActivity,
    private val name: String,
    private val token: String,
    private val staffId: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // An unchanged role means nothing is sent, but true is still returned, so the caller
        // treats it as accepted.
        if (picker.role == current) return true
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    WorkspaceApi.changeRole(activity, token, staffId, picker.role)
                }
                GroupAccount.toast(
                    activity,
                    "نقش «$name» عوض شد؛ روی گوشی خودش ظرف چند ثانیه اعمال می‌شود",
                )
                GroupAccount.showStaff(activity, token)
            } catch (e: Exception) {
                GroupAccount.toast(activity, (e as? WorkspaceApi.ApiException)?.message ?: "خطا")
            }
        }
        // True is returned at once, before the request finishes. Failures are reported only by
        // toast.
        return true
    }
}
