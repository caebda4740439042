/*
 * Stores one JSON record per sync id (status name, detail, timestamp) in private
 * SharedPreferences. get parses a record back into AppointmentSmsRules.Entry and returns null for
 * a missing or unparseable one. record deletes the oldest entries once the count reaches MAX.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Keeps the last SMS status per sync id in SharedPreferences, dropping the
 * oldest entries once MAX is reached.
 */
object AppointmentSmsLog {
    private const val PREFS = "appointment_sms"
    private const val MAX = 400

    private fun p(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun record(ctx: Context, syncId: String, status: AppointmentSmsRules.Status, detail: String = "") {
        if (syncId.isBlank()) return
        val prefs = p(ctx)
        val ed = prefs.edit().putString(
            syncId,
            JSONObject()
                .put("s", status.name)
                .put("d", detail)
                .put("t", System.currentTimeMillis())
                .toString()
        )
        // This snapshot is taken before the edit is applied. With 400 stored, 400 - 400 + 1 = 1
        // oldest entry other than syncId is removed. Non-string values are skipped, and bad JSON
        // counts as time 0, so it goes first.
        val all = prefs.all
        if (all.size >= MAX) {
            all.entries
                .filter { it.key != syncId }
                .mapNotNull { (k, v) ->
                    val t = (v as? String)?.let {
                        runCatching { JSONObject(it).optLong("t") }.getOrDefault(0L)
                    } ?: return@mapNotNull null
                    k to t
                }
                .sortedBy { it.second }
                .take(all.size - MAX + 1)
                .forEach { ed.remove(it.first) }
        }
        ed.apply()
    }

    fun get(ctx: Context, syncId: String): AppointmentSmsRules.Entry? {
        val raw = p(ctx).getString(syncId, null) ?: return null
        // valueOf throws on an empty or unknown status name, which turns into null here.
        return runCatching {
            val o = JSONObject(raw)
            AppointmentSmsRules.Entry(
                status = AppointmentSmsRules.Status.valueOf(o.optString("s")),
                detail = o.optString("d"),
                at = o.optLong("t")
            )
        }.getOrNull()
    }
}
