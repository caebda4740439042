/*
 * Keeps the incoming-call interception switch in a private SharedPreferences file, which
 * CallEndReceiver reads before acting on any phone-state change.
 */
package ir.dordabex.customermanager

import android.content.Context

/**
 * Persists whether incoming-call interception is currently turned on.
 */
object CallScreeningPrefs {

    private const val PREFS = "call_screening_prefs"
    private const val KEY_ENABLED = "enabled"

    /**
     * Defaults to false, so interception stays off until setEnabled(true) has been called.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
