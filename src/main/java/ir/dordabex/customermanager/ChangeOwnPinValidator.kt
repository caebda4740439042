/*
 * Checks a current, new and repeated 4-character PIN, then asks WorkspaceApi to change the user's
 * own PIN in the background. It returns false after a toast when any check fails. It returns true
 * once the request is launched, before the server has answered.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChangeOwnPinValidator(
    private val current: EditText,
    private val fresh: EditText,
    private val activity: AppCompatActivity,
    private val again: EditText,
    private val token: String,
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val cur = current.text.toString().trim()
        val a = fresh.text.toString().trim()
        // The repeat field is read only after both the current and new PINs are exactly 4
        // characters long after trimming.
        if (cur.length != 4 || a.length != 4) {
            GroupAccount.toast(activity, "پین\u200cها باید ۴ رقم باشند"); return false
        }
        val b = again.text.toString().trim()
        // The mismatch check runs before the same-as-current check. With current 1234, new 1234
        // and repeat 1234, this check passes and the next one rejects.
        if (a != b) { GroupAccount.toast(activity, "تکرار پین تازه یکی نیست"); return false }
        if (a == cur) { GroupAccount.toast(activity, "پین تازه با پین فعلی یکی است"); return false }
        // The change runs in the activity's lifecycle scope, with the call on the IO dispatcher.
        // An ApiException shows its own message, and any other failure shows a generic text.
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { WorkspaceApi.changeOwnPin(activity, token, cur, a) }
                GroupAccount.toast(activity, "پین شما عوض شد؛ از این به بعد با پین تازه وارد شوید")
            } catch (e: Exception) { GroupAccount.toast(activity, (e as? WorkspaceApi.ApiException)?.message ?: "خطا") }
        }
        return true
    }
}
