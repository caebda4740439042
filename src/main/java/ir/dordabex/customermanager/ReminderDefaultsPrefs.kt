/*
 * Stores a months and kilometre reminder default per service in private shared preferences, keyed
 * by the normalized service name, so names that normalize alike share one entry.
 */
package ir.dordabex.customermanager

import android.content.Context

/**
 * Remembers the reminder default (months + km interval) per service-type name.
 */
object ReminderDefaultsPrefs {

    private const val PREFS = "reminder_defaults"

    data class Defaults(val months: Int, val intervalKm: Long)

    private fun key(name: String) = WarningLogic.normalizeName(name)

    fun get(context: Context, serviceName: String): Defaults? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = key(serviceName)
        /**
         * A default exists if either key was stored; the other key then reads as 0.
         */
        if (!p.contains("m_$k") && !p.contains("k_$k")) return null
        return Defaults(p.getInt("m_$k", 0), p.getLong("k_$k", 0L))
    }

    fun remember(context: Context, serviceName: String, months: Int, intervalKm: Long) {
        // Nothing is saved when both values are non-positive; months 6 with km -1 saves 6 and 0.
        if (months <= 0 && intervalKm <= 0) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("m_${key(serviceName)}", months.coerceAtLeast(0))
            .putLong("k_${key(serviceName)}", intervalKm.coerceAtLeast(0))
            .apply()
    }
}
