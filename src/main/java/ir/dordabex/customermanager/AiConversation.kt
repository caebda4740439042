/*
 * Reads and clears one chat history kept as a JSON array string under a single SharedPreferences
 * key. loadLegacy maps each array object to an Entry, and clearLegacy removes that key.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Legacy single-conversation store of AI chat messages. */
object AiConversation {

    private const val PREFS = "ai_conversation"
    private const val KEY = "messages"

    data class Entry(
        val role: String,
        val content: String,
        val tokens: Int = 0,
        val imageFile: String? = null,
        val cardsJson: String? = null,
        val fileJson: String? = null,
        val clarify: Boolean = false,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Reads the legacy conversation (empty if absent or unreadable). */
    fun loadLegacy(context: Context): List<Entry> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Only role, content, tokens and imageFile are read, so the other Entry fields
                // keep their defaults; a missing or blank imageFile becomes null.
                Entry(
                    role = o.getString("role"),
                    content = o.getString("content"),
                    tokens = o.optInt("tokens"),
                    imageFile = o.optString("imageFile").takeIf { it.isNotBlank() },
                )
            }
        } catch (_: Exception) {
            // One malformed element, such as a missing role, discards the whole history rather
            // than just that entry.
            emptyList()
        }
    }

    fun clearLegacy(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }
}
