/*
 * Resets a staff member's PIN through WorkspaceApi on IO, then toasts a success message naming the
 * member; any exception toasts its ApiException message, or a generic error text otherwise.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppCompatActivity.showResetPinResult(name: String, token: String, staffId: String, n: String) {
    try {
        withContext(Dispatchers.IO) {
            WorkspaceApi.resetPin(this@showResetPinResult, token, staffId, n)
        }
        GroupAccount.toast(this, "پین «$name» عوض شد؛ پین تازه را به خودش بگویید")
    } catch (e: Exception) {
        GroupAccount.toast(this, (e as? WorkspaceApi.ApiException)?.message ?: "خطا")
    }
}
