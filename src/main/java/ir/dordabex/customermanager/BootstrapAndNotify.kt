package ir.dordabex.customermanager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates the first account with the given name, PIN and owner code,
 *  then reloads the staff list; any failure is shown as a toast. */
internal suspend fun WorkspaceLoginActivity.bootstrapAndNotify(
    key: String, name: String, pin: String, code: String
) {
    try {
        // Only the bootstrap call runs on IO; the toast and reload resume on the caller's context.
        withContext(Dispatchers.IO) { bootstrapAccount(key, name, pin, code) }
        toast("حساب ساخته شد؛ حالا با همین پین وارد شوید")
        loadStaffList()
    } catch (e: Exception) {
        // Also catches failures thrown by loadStaffList.
        toast(UserMessages.friendly(e))
    }
}
