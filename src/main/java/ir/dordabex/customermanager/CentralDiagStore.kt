/*
 * Persists the diagnostic bank cache, its paging cursor and a map from local sync ids to central
 * record ids in the private diag_central SharedPreferences file. Records are stored as one JSON
 * array and read back through CentralClient.parseRec, keyed by id in stored order. Reads swallow
 * any parse error and return what was collected before it, so a corrupt entry yields a partial or
 * empty map.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * ‎نهان محلی بانک مرکزی دیاگ و پیوند رکوردهای محلی به رکوردهای مرکزی.
 */
object CentralDiagStore {

    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("diag_central", Context.MODE_PRIVATE)

    /**
     * Returns 0 when nothing has been saved, so the first pull sends since=0.
     */
    fun next(ctx: Context): Long = p(ctx).getLong("next", 0L)

    fun load(ctx: Context): Map<String, CentralRules.Rec> {
        val out = linkedMapOf<String, CentralRules.Rec>()
        try {
            val a = JSONArray(p(ctx).getString("records", "[]") ?: "[]")
            for (i in 0 until a.length()) {
                // A later record with a duplicate id overwrites the earlier one.
                CentralClient.parseRec(a.getJSONObject(i))?.let { out[it.id] = it }
            }
        } catch (_: Exception) {}
        return out
    }

    fun links(ctx: Context): Map<String, String> {
        val out = linkedMapOf<String, String>()
        try {
            val o = JSONObject(p(ctx).getString("links", "{}") ?: "{}")
            // Blank values are dropped on read.
            for (k in o.keys()) o.optString(k).takeIf { it.isNotBlank() }?.let { out[k] = it }
        } catch (_: Exception) {}
        return out
    }

    fun saveLinks(ctx: Context, links: Map<String, String>) {
        val o = JSONObject()
        for ((k, v) in links) o.put(k, v)
        p(ctx).edit().putString("links", o.toString()).apply()
    }

    /** ثبت لینک رکورد محلی به رکورد بانک مرکزی. */
    fun link(ctx: Context, localSyncId: String, centralId: String) {
        if (localSyncId.isBlank() || centralId.isBlank()) return
        // This is a read-modify-write: an existing link for the same local id is replaced.
        saveLinks(ctx, links(ctx) + (localSyncId to centralId))
    }

    fun save(ctx: Context, recs: Map<String, CentralRules.Rec>, next: Long) {
        val a = JSONArray()
        // A null myVote is written as JSON null, which parseRec maps back to null.
        for (r in recs.values) a.put(JSONObject()
            .put("id", r.id).put("brand", r.brand).put("common_name", r.commonName)
            .put("model", r.model).put("diag_name", r.diagName)
            .put("diag_code", r.diagCode).put("diag_device", r.diagDevice)
            .put("description", r.description).put("status", r.status).put("rev", r.rev)
            .put("mine", r.mine).put("up", r.up).put("down", r.down)
            .put("my_vote", r.myVote ?: JSONObject.NULL))
        // Records and cursor go into a single edit, so they are applied together.
        p(ctx).edit().putString("records", a.toString())
            .putLong("next", next).apply()
    }
}
