package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Re-check a recently-purchased order against /app/orders/{id}/status.
 * Pure: [decide] maps an order-status response to the next step. I/O:
 * [fetch] (one HTTP call) and the SharedPreferences-backed pending order.
 */
object PendingPurchase {

    enum class Next { ACTIVATE, CLEAR, KEEP }

    data class Outcome(val next: Next, val licenseKey: String?, val status: String?)

    /** A pending order is abandoned after a week. */
    const val MAX_AGE_MILLIS: Long = 7L * 24 * 60 * 60 * 1000

    /**
     * Decide the next step from the server's order status. A present
     * [licenseKey] always wins and activates. Only a known terminal unpaid
     * status clears; anything else keeps re-checking.
     */
    fun decide(status: String?, licenseKey: String?): Next = when {
        // A non-blank license key activates even when the status is one of the terminal unpaid
        // ones.
        !licenseKey.isNullOrBlank() -> Next.ACTIVATE
        // A null, empty or unknown status is not in the set, so it falls through to KEEP.
        status in TERMINAL_UNPAID -> Next.CLEAR
        else -> Next.KEEP
    }

    private const val KEY_ORDER = "order_id"
    private const val KEY_AT = "created_at"
    private val TERMINAL_UNPAID = setOf("CANCELLED", "EXPIRED", "REFUNDED")

    /** True when there is no creation time or it is older than the max age window. */
    fun isExpired(createdAt: Long, now: Long): Boolean =
        createdAt <= 0L || now - createdAt > MAX_AGE_MILLIS

    // --- Production helpers (SharedPreferences-backed) -----------------------

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pending_purchase", Context.MODE_PRIVATE)

    /** Record a pending order with the current time. */
    fun save(context: Context, orderId: String) {
        prefs(context).edit()
            .putString(KEY_ORDER, orderId)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /** Forget any pending order. */
    fun clear(context: Context) {
        // This wipes the whole pending_purchase file, so the order id and its timestamp go
        // together.
        prefs(context).edit().clear().apply()
    }

    /** The pending order id, or null. Auto-clears an expired entry. */
    fun orderId(context: Context): String? {
        val id = prefs(context).getString(KEY_ORDER, null)?.takeIf { it.isNotBlank() } ?: return null
        // An entry without created_at reads as 0, which counts as expired, so it is cleared too.
        if (isExpired(prefs(context).getLong(KEY_AT, 0L), System.currentTimeMillis())) {
            clear(context); return null
        }
        return id
    }

    /**
     * Fetch the order status from the server and decide. Returns null on any
     * network/parse error or unexpected response code.
     */
    fun fetch(context: Context, orderId: String): Outcome? {
        return try {
            val url = "${LicenseChecker.getApiUrl(context).trimEnd('/')}/app/orders/$orderId/status"
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 15000
                ServerHttp.apply(context, this)
            }
            // A 404 stops re-checking, with "NOT_FOUND" standing in for the server's status.
            if (conn.responseCode == 404) {
                return Outcome(Next.CLEAR, null, "NOT_FOUND")
            }
            // Other non-2xx codes return null, the same as a network failure, so the caller cannot
            // tell them apart.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            // optString turns a JSON null into the text "null", so that literal also means no key.
            val key = json.optString("license_key", "").takeUnless { it.isBlank() || it == "null" }
            val status = json.optString("status", "")
            Outcome(decide(status, key), key, status)
        } catch (_: Exception) {
            null
        }
    }
}
