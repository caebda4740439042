/*
 * Stores the time of the last local backup, the time of the last folder backup and the last folder
 * error in private shared preferences. A time of 0 means none recorded, and a null error means no
 * current error. Writes use apply, so they are saved asynchronously.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences

object AutoBackupStatus {

    private const val PREFS = "auto_backup_status"

    const val NO_FOLDER = "NO_FOLDER"
    const val NO_ACCESS = "NO_ACCESS"
    const val WRITE_FAILED = "WRITE_FAILED"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun recordLocal(c: Context, at: Long) {
        prefs(c).edit().putLong("local_at", at).apply()
    }

    fun recordFolderSuccess(c: Context, at: Long) {
        // A folder success clears any earlier error, but a failure leaves the previous success
        // time in place.
        prefs(c).edit().putLong("folder_at", at).remove("folder_error").apply()
    }

    /**
     * Any string is stored, not only the three constants.
     */
    fun recordFolderFailure(c: Context, error: String) {
        prefs(c).edit().putString("folder_error", error).apply()
    }

    fun lastLocalAt(c: Context): Long = prefs(c).getLong("local_at", 0L)

    fun lastFolderAt(c: Context): Long = prefs(c).getLong("folder_at", 0L)

    fun lastFolderError(c: Context): String? = prefs(c).getString("folder_error", null)
}
