/*
 * Talks to the server's shared diagnostic bank and message endpoints through LicenseActionsClient,
 * attaching license and device identity to each request. Messages and records arrive as JSON and
 * become CentralRules types, and entries with a blank id are dropped. pull resumes from the cursor
 * kept in CentralDiagStore, merges each page into the cached map and saves after every page, so an
 * interrupted pull keeps what it fetched. suggest and vote post JSON bodies, and vote then pulls
 * so the cache picks up the new counts.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * ‎کلاینت سرور برای بانک مرکزی دیاگ و پیام‌ها.
 */
object CentralClient {

    fun hasLicense(ctx: Context): Boolean = LicenseChecker.hasLicenseKey(ctx)

    private fun identityQuery(ctx: Context): String {
        val lic = LicenseChecker.getLicenseKey(ctx)?.takeIf { it.isNotBlank() }
        // The license key is URL-encoded and put first only when present and non-blank; otherwise
        // the query is only the device part.
        val licensePart = lic?.let { "license_key=${Uri.encode(it)}&" } ?: ""
        return licensePart + LicenseActionsClient.deviceQuery(ctx)
    }

    fun fetchMessages(ctx: Context): List<CentralRules.Msg> {
        // The promotional message opt-in is sent as 1 or 0.
        val promo = if (GarageMessageStore.promoEnabled(ctx)) 1 else 0
        val res = LicenseActionsClient.get(ctx, "/app/messages?promo=$promo&${identityQuery(ctx)}")
        val a = res.optJSONArray("messages") ?: return emptyList()
        val out = ArrayList<CentralRules.Msg>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            // Missing kind defaults to SYSTEM and severity to INFO, a blank sponsor_name becomes
            // null, and a message with a blank id is skipped.
            CentralRules.Msg(
                id = o.optString("id"),
                kind = o.optString("kind", "SYSTEM"),
                title = o.optString("title"),
                body = o.optString("body"),
                severity = o.optString("severity", "INFO"),
                sponsor = o.optString("sponsor_name").ifBlank { null }
            ).takeIf { it.id.isNotBlank() }?.let { out.add(it) }
        }
        return out
    }

    fun parseRec(o: JSONObject): CentralRules.Rec? {
        val id = o.optString("id")
        if (id.isBlank()) return null
        // JSON null or a blank my_vote both give null, and the opt getters turn missing numbers
        // into 0 and missing booleans into false.
        return CentralRules.Rec(
            id = id,
            brand = o.optString("brand"),
            commonName = o.optString("common_name"),
            model = o.optString("model"),
            diagName = o.optString("diag_name"),
            diagCode = o.optString("diag_code"),
            diagDevice = o.optString("diag_device"),
            description = o.optString("description"),
            status = o.optString("status"),
            rev = o.optLong("rev"),
            mine = o.optBoolean("mine"),
            up = o.optInt("up"),
            down = o.optInt("down"),
            myVote = if (o.isNull("my_vote")) null else o.optString("my_vote").ifBlank { null }
        )
    }

    /** دریافت صفحه‌به‌صفحه از `next` تا پایان has_more (حداکثر 20 صفحه). */
    fun pull(ctx: Context): Map<String, CentralRules.Rec> {
        var cache = CentralDiagStore.load(ctx)
        var since = CentralDiagStore.next(ctx)
        // At most 20 pages are fetched per call; if has_more is still true after the last page,
        // the rest is fetched by the next pull from the saved cursor.
        repeat(20) {
            val res = LicenseActionsClient.get(ctx, "/app/diag-central?since=$since&${identityQuery(ctx)}")
            val arr = res.optJSONArray("records") ?: JSONArray()
            val recs = (0 until arr.length()).mapNotNull { parseRec(arr.getJSONObject(it)) }
            cache = CentralRules.merge(cache, recs)
            // A response without next keeps the current cursor value.
            since = res.optLong("next", since)
            // Saving inside the loop persists the cache and cursor page by page rather than only
            // at the end.
            CentralDiagStore.save(ctx, cache, since)
            if (!res.optBoolean("has_more")) return cache
        }
        return cache
    }

    /** پیشنهاد رکورد به بانک مرکزی؛ خروجی id رکورد. */
    fun suggest(ctx: Context, v: DiagVehicle): String {
        val body = JSONObject()
        // license_key is added only when a key exists.
        LicenseChecker.getLicenseKey(ctx)?.let { body.put("license_key", it) }
        body
            .put("brand", v.brand).put("common_name", v.commonName)
            .put("model", v.model).put("diag_name", v.diagName)
            .put("diag_code", v.diagCode).put("diag_device", v.diagDevice)
            .put("description", v.description).put("source_ref", v.sourceRef)
        val res = LicenseActionsClient.post(ctx, "/app/diag-central/suggest", body)
        // Returns an empty string if the response carries no id.
        return res.optString("id")
    }

    /** ثبت رأی و سپس همگام‌سازی محلی. */
    fun vote(ctx: Context, id: String, up: Boolean) {
        val body = JSONObject()
        LicenseChecker.getLicenseKey(ctx)?.let { body.put("license_key", it) }
        body.put("vote", if (up) "UP" else "DOWN").put("tried", true)
        LicenseActionsClient.post(ctx, "/app/diag-central/$id/vote", body)
        // Pulling after the vote refreshes up, down and my_vote in the local cache.
        pull(ctx)
    }
}
