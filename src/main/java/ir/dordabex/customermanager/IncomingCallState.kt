/*
 * Keeps one incoming call at a time in a private shared-preferences file. save overwrites the
 * number, customer id, known flag and time, and resets the answered flag, which markAnswered may
 * later set. The getters read each key back with a default, so before any save or after clear they
 * return an empty number, zero and false.
 */
package ir.dordabex.customermanager

import android.content.Context

/**
 * Persisted state of the most recently received call, kept in shared preferences.
 */
object IncomingCallState {
    private const val PREFS = "incoming_call_state"

    private const val KEY_NUMBER = "number"
    private const val KEY_CUSTOMER_ID = "customer_id"
    private const val KEY_KNOWN = "known"
    private const val KEY_TIMESTAMP = "timestamp"
    private const val KEY_ANSWERED = "answered"

    /**
     * A null customer id is stored as 0, so customerId cannot tell a missing id from one stored as
     * zero. The timestamp is wall-clock time at save.
     */
    fun save(context: Context, number: String, customerId: Long?, known: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_NUMBER, number)
            .putLong(KEY_CUSTOMER_ID, customerId ?: 0L)
            .putBoolean(KEY_KNOWN, known)
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .putBoolean(KEY_ANSWERED, false)
            .apply()
    }

    fun number(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NUMBER, "") ?: ""

    fun customerId(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_CUSTOMER_ID, 0L)

    fun known(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_KNOWN, false)

    fun timestamp(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_TIMESTAMP, 0L)

    /**
     * Changes only the answered flag. Before any save the other getters still return their
     * defaults.
     */
    fun markAnswered(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ANSWERED, true).apply()
    }

    fun answered(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ANSWERED, false)

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
