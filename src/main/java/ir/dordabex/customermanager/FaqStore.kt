package ir.dordabex.customermanager

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * FaqStore — the repo of the FAQ. The local copy is whichever of {bundled
 * asset, last synced file} has the higher version; every failure is swallowed.
 */
object FaqStore {

    private const val FILE = ""

    fun local(ctx: Context): FaqRules.Faq? {
        val synced = runCatching { File(ctx.filesDir, FILE).takeIf { it.isFile }?.readText() }.getOrNull()
        val bundled = runCatching {
            ctx.assets.open(FILE).bufferedReader().use { it.readText() }
        }.getOrNull()
        val a = FaqRules.parse(synced)
        val b = FaqRules.parse(bundled)
        return if (FaqRules.isNewer(a, b) || a == null) b else a
    }

    /**
     * Fetches the server FAQ and adopts it when its version is newer. Returns
     * the document to adopt, or null for any reason to keep the current copy.
     * Never throws; the persistence is best-effort.
     */
    suspend fun refresh(ctx: Context, current: FaqRules.Faq?): FaqRules.Faq? = withContext(Dispatchers.IO) {
        val url = FaqRules.urlFrom("https://updates.example/app/latest.json")
        if (url.isEmpty()) return@withContext null
        val body = runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000; useCaches = false
            }
            try {
                if (conn.responseCode !in 200..299) null
                else conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        }.getOrNull() ?: return@withContext null
        val fresh = FaqRules.parse(body)
        if (!FaqRules.isNewer(current, fresh)) return@withContext null
        runCatching {
            val part = File(ctx.filesDir, "faq.json.part")
            part.writeText(body)
            part.renameTo(File(ctx.filesDir, FILE))
        }
        fresh
    }
}
