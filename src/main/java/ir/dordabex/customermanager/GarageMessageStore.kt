/*
 * Keeps garage-message settings in a private SharedPreferences file: a promo switch that defaults
 * to on, and dismissed message ids stored as one comma-joined string.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences پیام‌های گاراژ: پنهان‌سازی تک‌تک + خاموشیِ کلِ تبلیغ‌ها. */
object GarageMessageStore {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("garage_messages", Context.MODE_PRIVATE)

    /** مقدارِ پیش‌فرض: روشن. */
    fun promoEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("promo", true)

    fun setPromoEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("promo", on).apply()
    }

    private const val KEY_DISMISSED = "dismissed"

    /**
     * Blank pieces are dropped, so a missing or empty value reads as an empty set.
     */
    fun dismissed(ctx: Context): Set<String> =
        prefs(ctx).getString(KEY_DISMISSED, "").orEmpty()
            .split(',').filter { it.isNotBlank() }.toSet()

    fun dismiss(ctx: Context, id: String) {
        // Set union keeps duplicate ids out before trimming.
        val next = CentralRules.trimDismissed((dismissed(ctx) + id).toList())
        prefs(ctx).edit().putString(KEY_DISMISSED, next.joinToString(",")).apply()
    }
}
