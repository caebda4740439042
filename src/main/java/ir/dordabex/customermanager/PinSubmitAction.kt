/*
 * When invoked, validates the field's PIN and launches the activity's PIN login for the stored
 * user and key.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * عمل ثبت پین: فقط پینی با طول ۴ برای ورود ارسال می‌شود.
 */
internal class PinSubmitAction(
    private val pinInput: EditText,
    private val activity: WorkspaceLoginActivity,
    private val userId: String,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        val pin = pinInput.text.toString().trim()
        // Only length is checked, after trimming, so " 1234 " is sent as "1234".
        if (pin.length != 4) { activity.toast("پین باید ۴ رقم باشد"); return }
        activity.lifecycleScope.launch { activity.pinLogin(userId, key, pin) }
    }
}
