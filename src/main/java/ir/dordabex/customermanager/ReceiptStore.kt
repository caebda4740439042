package ir.dordabex.customermanager

import android.content.Context
import org.json.JSONObject

/**
 * Caches receipt JSON in the "receipts" preferences: [fetch] downloads a
 * receipt from the server and stores it, [load] reads the cached copy.
 */
object ReceiptStore {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("receipts", Context.MODE_PRIVATE)

    fun load(ctx: Context, key: String): JSONObject? {
        val s = prefs(ctx).getString("r_$key", null) ?: return null
        // A corrupt cached entry reads as null, the same as a missing one.
        return try { JSONObject(s) } catch (e: Exception) { null }
    }

    fun fetch(ctx: Context, key: String): JSONObject? {
        return try {
            val (ws, ds) = DeviceManager.authFor(ctx, true)
            // The key is URL-encoded so characters such as slashes cannot change the path; ws is
            // appended unencoded.
            val url = ServerHttp.open(ctx, "/app/receipt/${java.net.URLEncoder.encode(key, "UTF-8")}$ws")
            ds?.let { url.setRequestProperty("X-Workspace-Token", it) }
            // Any non-200 response leaves the cached copy untouched.
            if (url.responseCode != 200) return null
            val text = url.inputStream.bufferedReader().use { it.readText() }
            // The body is cached before parsing, so an invalid body is still stored and load then
            // returns null for it.
            prefs(ctx).edit().putString("r_$key", text).apply()
            JSONObject(text)
        } catch (e: Exception) { null }
    }
}
