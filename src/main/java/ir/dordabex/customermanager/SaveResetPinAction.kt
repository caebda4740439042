/*
 * Reads a new PIN from the text field and, when it is exactly four characters after trimming,
 * launches the reset-result flow. The Boolean result tells the caller whether the input was
 * accepted.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SaveResetPinAction(
    private val fresh: EditText,
    private val activity: AppCompatActivity,
    private val name: String,
    private val token: String,
    private val staffId: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val pin = fresh.text.toString().trim()
        // Only the length is checked, so " 12a4 " trims to four characters and passes.
        if (pin.length != 4) {
            GroupAccount.toast(activity, "پین باید ۴ رقم باشد")
            return false
        }
        activity.lifecycleScope.launch { activity.showResetPinResult(name, token, staffId, pin) }
        return true
    }
}
