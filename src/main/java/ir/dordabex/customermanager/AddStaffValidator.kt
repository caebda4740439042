/*
 * Validates a staff name and a 4-character PIN from two text fields, then adds the staff member in
 * the background. On success it shows a toast and reloads the staff list through GroupAccount. If
 * the input is rejected it shows a toast and returns false.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddStaffValidator(
    private val name: EditText,
    private val pin: EditText,
    private val activity: AppCompatActivity,
    private val token: String,
    private val picker: GroupAccount.RolePicker,
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val nm = name.text.toString().trim()
        val newPin = pin.text.toString().trim()
        // Both values are trimmed first, so " 1234 " passes, while "123", "12345" or a blank name
        // fails this check.
        if (nm.isEmpty() || newPin.length != 4) {
            GroupAccount.toast(activity, "نام و پین ۴ رقمی را کامل وارد کنید"); return false
        }
        // The request runs in the activity's lifecycle scope, so it is cancelled with the
        // activity. Only the network call is moved to the IO dispatcher, so the toast and the list
        // refresh run on the main thread.
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { addStaffRequest(activity, token, nm, newPin, picker) }
                GroupAccount.toast(activity, "عضو اضافه شد"); GroupAccount.showStaff(activity, token)
            } catch (e: Exception) { GroupAccount.toast(activity, (e as? WorkspaceApi.ApiException)?.message ?: "خطا") }
        }
        // A true result only means the request was started; its outcome arrives later as a toast.
        return true
    }
}
