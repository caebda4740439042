/*
 * Checks the trimmed name, PIN and owner code in that order, shows a toast and stops at the first
 * check that fails, and only when all three pass launches bootstrapAndNotify in the activity's
 * lifecycle scope.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun WorkspaceLoginActivity.submitBootstrapForm(
    nameInput: EditText, pinInput: EditText, codeInput: EditText, key: String
) {
    val name = nameInput.text.toString().trim()
    val pin = pinInput.text.toString().trim()
    val code = codeInput.text.toString().trim()
    if (name.isEmpty()) {
        toast("نام را وارد کنید")
        return
    }
    // Only the length is tested here, so an input such as " 1234 " passes once trimmed.
    if (pin.length != 4) {
        toast("پین باید دقیقاً ۴ رقم باشد")
        return
    }
    if (!OwnerCode.isAcceptable(code)) {
        toast("کد مالک باید ۸ رقم باشد")
        return
    }
    lifecycleScope.launch { bootstrapAndNotify(key, name, pin, code) }
}
