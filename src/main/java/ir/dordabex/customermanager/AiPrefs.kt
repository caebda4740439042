package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences

/**
 * ذخیرهٔ تنظیمات هوش مصنوعی: ارائه‌دهنده، مدل و کلید API هر ارائه‌دهنده.
 */
object AiPrefs {
    private const val PREFS = "ai_settings"
    private const val KEY_PROVIDER = "provider"
    private const val KEY_MODEL = "model"
    private const val KEY_API_KEY_PREFIX = "api_key_"
    private const val KEY_DATA_MODE = "data_mode"
    private const val KEY_SHOW_ALL_MODELS = "show_all_models"

    /** آیا فهرست «همهٔ مدل‌های فعال» در انتخاب مدل نمایش داده شود؟ */
    fun getShowAllModels(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHOW_ALL_MODELS, false)

    fun setShowAllModels(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_ALL_MODELS, value).apply()
    }

    fun getProvider(context: Context): AiProvider =
        AiProvider.fromId(prefs(context).getString(KEY_PROVIDER, AiProvider.GROQ.id))

    fun setProvider(context: Context, provider: AiProvider) {
        prefs(context).edit().putString(KEY_PROVIDER, provider.id).apply()
    }

    /**
     * Returns "" when nothing is stored, when the Keystore key is unavailable, or when a sealed
     * value cannot be opened, so callers never receive ciphertext.
     */
    fun getApiKey(context: Context, provider: AiProvider = getProvider(context)): String {
        val name = KEY_API_KEY_PREFIX + provider.id
        val stored = prefs(context).getString(name, "").orEmpty()
        if (stored.isEmpty()) return ""
        if (AiKeyCipher.isSealed(stored)) {
            val key = AiKeyCipher.keystoreKey() ?: return ""
            return AiKeyCipher.open(key, stored) ?: ""
        }
        // Legacy plaintext key: opportunistically seal it on first read.
        AiKeyCipher.keystoreKey()?.let { key ->
            runCatching { AiKeyCipher.seal(key, stored) }.getOrNull()?.let { sealed ->
                prefs(context).edit().putString(name, sealed).apply()
            }
        }
        // The plaintext is returned even when resealing succeeded; the sealed form is only written
        // back through apply().
        return stored
    }

    /**
     * Seals the key with this device's Keystore before persisting. If sealing fails
     * the trimmed key is stored as-is and false is returned.
     */
    fun setApiKey(context: Context, provider: AiProvider, key: String): Boolean {
        val trimmed = key.trim()
        // A blank key removes the stored entry instead of saving it, and counts as success.
        if (trimmed.isEmpty()) {
            prefs(context).edit().remove(KEY_API_KEY_PREFIX + provider.id).apply()
            return true
        }
        val sealed = AiKeyCipher.keystoreKey()?.let { ks ->
            runCatching { AiKeyCipher.seal(ks, trimmed) }.getOrNull()
        }
        prefs(context).edit()
            .putString(KEY_API_KEY_PREFIX + provider.id, sealed ?: trimmed)
            .apply()
        // False means the key was persisted in plain text, not sealed.
        return sealed != null
    }

    fun getModel(context: Context, provider: AiProvider = getProvider(context)): String {
        // Models are kept per provider under "model_<id>"; a blank or missing value falls back to
        // the provider default.
        val stored = prefs(context).getString("model_${provider.id}", "").orEmpty()
        return stored.ifBlank { AiServiceStore.defaultModel(context, provider) }
    }

    fun setModel(context: Context, provider: AiProvider, model: String) {
        prefs(context).edit().putString("model_${provider.id}", model.trim()).apply()
    }

    /** آیا کلید API برای ارائه‌دهنده فعلی تنظیم شده؟ */
    fun isConfigured(context: Context): Boolean = getApiKey(context).isNotBlank()

    /** حالت «اجازهٔ ارسال داده برای تحلیل» — پیش‌فرض خاموش. */
    fun isDataMode(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DATA_MODE, false)

    fun setDataMode(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_DATA_MODE, on).apply()
    }

    private fun prefs(context: Context) =
        run {
            // With a member scope the settings live in a scoped file; otherwise in the
            // device-global one.
            val suffix = AiMemberScope.suffix(context)
            // Every accessor goes through here, so the migration check runs on each access until
            // the claim flag is set.
            if (suffix == null) context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            else {
                val scoped = context.getSharedPreferences("${PREFS}_$suffix", Context.MODE_PRIVATE)
                val legacy = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // One-time migration: the workspace owner copies the old device-global
                // settings into the scoped file, then the global file is cleared and
                // marked as claimed.
                if (WorkspacePrefs.isOwner(context) && !legacy.getBoolean("legacy_claimed", false)) {
                    // Only the workspace owner migrates, and only once; string-set entries are not
                    // copied.
                    scoped.edit().apply {
                        for ((key, value) in legacy.all) when (value) {
                            is String -> putString(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                        }
                    }.apply()
                    // SharedPreferences applies clear() before the puts of the same editor, so the
                    // claim flag survives the clear.
                    legacy.edit().clear().putBoolean("legacy_claimed", true).apply()
                }
                scoped
            }
        }
}
