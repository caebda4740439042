package ir.dordabex.customermanager

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Appearance (theme) preference, persisted in its own SharedPreferences so it
 * survives both the activity recreating on a theme change and full app restarts.
 */
object AppearancePrefs {

    private const val PREFS_NAME = "appearance_prefs"
    private const val KEY_MODE = "theme_mode"

    /** Follow the device's dark-mode (night) setting. */
    const val MODE_SYSTEM = 2

    /** Always light (day). */
    const val MODE_LIGHT = 0

    /** Always dark (night). */
    const val MODE_DARK = 1

    /** Persian (RTL) labels, indexed by the MODE_* constants above. */
    val modeLabels = listOf("روشن", "تیره", "مطابق تنظیمات گوشی")

    /**
     * Falls back to dark when nothing is saved. Stored values double as indexes into modeLabels (0
     * light, 1 dark, 2 system).
     */
    fun getMode(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_MODE, MODE_DARK)

    fun setMode(context: Context, mode: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_MODE, mode).apply()
        // Saved first, so a restart after the recreation reads the new mode.
        apply(mode)
    }

    /**
     * Applies a mode to AppCompatDelegate. Calling this also triggers any
     * activities using AppCompat to recreate with the new night mode.
     */
    fun apply(mode: Int) {
        // Any unknown stored value falls back to light.
        val nightMode = when (mode) {
            MODE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            MODE_SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            else -> AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /** Applies the saved preference on app start. */
    fun applySaved(context: Context) {
        apply(getMode(context))
    }
}
