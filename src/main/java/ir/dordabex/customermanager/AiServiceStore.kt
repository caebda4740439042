package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wiring around [AiServiceConfig]: persists the last-good registry JSON in
 * SharedPreferences (so the app keeps the server's models offline / before the
 * first fetch) and refreshes it from the sibling ai_services.json of the update
 * manifest. All failures are silently swallowed — the worst case is the built-in
 * model list.
 */
object AiServiceStore {
    private const val PREFS = "ai_services_cfg"
    private const val KEY_RAW = "raw"
    private const val KEY_AT = "fetched_at"

    /** Re-check the registry at most twice a day. */
    private const val REFRESH_MS = 12L * 60 * 60 * 1000
    private const val MAX_BYTES = 64_000

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Memoized parse of the persisted raw JSON. parse() is a pure function of
     * the string, so we only re-parse when the stored value changed.
     */
    @Volatile private var memo: Pair<String?, AiServiceConfig.Config?>? = null

    /** The last-good registry, or null if none fetched/cached yet. */
    fun config(context: Context): AiServiceConfig.Config? {
        val raw = prefs(context).getString(KEY_RAW, null)
        val cached = memo
        if (cached != null && cached.first == raw) return cached.second
        val parsed = AiServiceConfig.parse(raw)
        memo = raw to parsed
        return parsed
    }

    /** Shorthand used by the model pickers: server default for [provider] or its built-in. */
    fun defaultModel(context: Context, provider: AiProvider): String =
        AiServiceConfig.defaultModel(config(context), provider.id, provider.defaultModel)

    /** Shorthand: server suggestion list for [provider] or its built-in. */
    fun suggestedModels(context: Context, provider: AiProvider): List<String> =
        AiServiceConfig.suggestedModels(config(context), provider.id, provider.suggestedModels)

    /**
     * Fetches a fresh registry, throttled to [REFRESH_MS] unless [force]. Returns
     * true iff a new (valid) registry was stored. Pure best-effort.
     */
    suspend fun refreshIfStale(context: Context, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        if (!force && now - p.getLong(KEY_AT, 0L) < REFRESH_MS) return@withContext false
        val url = AiServiceConfig.urlFromManifest("https://updates.example/app/latest.json") ?: return@withContext false
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.useCaches = false
            val code = conn.responseCode
            if (code !in 200..299) return@withContext false
            val body = conn.inputStream.use { it.readNBytesCapped(MAX_BYTES) } ?: return@withContext false
            val raw = String(body, Charsets.UTF_8)
            if (AiServiceConfig.parse(raw) == null) return@withContext false
            p.edit().putString(KEY_RAW, raw).putLong(KEY_AT, now).apply()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    /** Reads at most [max] bytes, returning null once the stream exceeds the cap (hostile/broken host). */
    private fun InputStream.readNBytesCapped(max: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > max) return null
        }
        return out.toByteArray()
    }
}
