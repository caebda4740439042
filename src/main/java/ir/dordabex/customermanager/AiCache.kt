package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * AI answer cache: same (model, normalized question) → stored answer.
 *
 * Eviction (insertion order, repeat-touch) lives in the pure [AiCacheOrder].
 */
object AiCache {
    private const val PREFS = "ai_cache"
    private const val ORDER_KEY = "__order"
    private const val VERSION_KEY = "__v"
    /** Bump on any cache-semantics change so entries stored under an older version are dropped. */
    private const val VERSION = 2
    private const val MAX_ENTRIES = 200

    fun get(context: Context, question: String, model: String): String? {
        val p = prefs(context)
        val key = keyOf(question, model)
        // A miss leaves the order unchanged.
        val hit = p.getString(key, null) ?: return null
        // Touch → most-recently-used (LRU).
        val order = AiCacheOrder.touch(AiCacheOrder.parse(p.getString(ORDER_KEY, "")), key)
        p.edit().putString(ORDER_KEY, AiCacheOrder.encode(order)).apply()
        return hit
    }

    fun put(context: Context, question: String, model: String, answer: String) {
        val p = prefs(context)
        val key = keyOf(question, model)
        val result = AiCacheOrder.insert(
            AiCacheOrder.parse(p.getString(ORDER_KEY, "")), key, MAX_ENTRIES
        )
        val edit = p.edit()
        // Evicted entries are removed in the same edit that adds the new one, so stored answers
        // and the order list stay in step.
        result.evicted.forEach { edit.remove(it) }
        edit.putString(key, answer)
            .putString(ORDER_KEY, AiCacheOrder.encode(result.order))
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * Reserved keys start with "__". Hash keys are hex, so they never do, and only answers are
     * counted.
     */
    fun size(context: Context): Int = prefs(context).all.keys.count { !it.startsWith(ORDER_KEY.substring(0, 2)) }

    /** First 24 hex chars of SHA-256 over model + normalized (trimmed, lowercased,
     *  whitespace-collapsed) question. */
    private fun keyOf(question: String, model: String): String {
        val norm = question.trim().lowercase().replace(Regex("\\s+"), " ")
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$model|$norm".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }.take(24)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { sp ->
            // Version bump → flush stale entries once.
            if (sp.getInt(VERSION_KEY, 1) < VERSION) {
                // SharedPreferences applies clear() before the other edits, so the version written
                // here survives.
                sp.edit().clear().putInt(VERSION_KEY, VERSION).apply()
            }
        }
}
