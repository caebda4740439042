/*
 * Turns the workshop profile and the enabled-service list into a JSON object for sync, writes a
 * received object back, and hashes either side in a form that ignores key and list order. collect
 * and canonicalHash give the local hash. useServer applies the server copy, stores its hash as
 * agreed and clears the dirty and conflict flags in SyncPrefs. useLocal keeps the local data,
 * stores the hash of the conflicting server copy as agreed, marks the profile dirty and starts
 * SyncWorker. The key names are shared with WorkshopPrefs, and the setup flag, backup folder and
 * invoice counter are left out of the list, so they stay on the device.
 */
package ir.dordabex.customermanager

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object WorkshopProfileSync {
    private const val WORKSHOP_PREFS = "workshop_prefs"
    private const val CATALOG_PREFS = "service_catalog_prefs"
    private const val ENABLED_KEY = "enabled_services"

    /**
     * Key order here fixes the entry order that canonicalHash passes on.
     */
    private val WORKSHOP_KEYS = listOf(
        "workshop_name", "owner_name", "mobile",
        "province", "city", "address", "maps_link",
        "offered_services",
        "card_number_1", "card_owner_1", "account_number_1",
        "card_number_2", "card_owner_2", "account_number_2",
        "card_number_3", "card_owner_3", "account_number_3",
        "card_number_4", "card_owner_4", "account_number_4",
    )

    fun collect(ctx: Context): JSONObject {
        val o = JSONObject()
        val p = ctx.getSharedPreferences(WORKSHOP_PREFS, Context.MODE_PRIVATE)
        for (key in WORKSHOP_KEYS) {
            // Keys that were never written are skipped rather than sent as empty values.
            val v = p.all[key] ?: continue
            when (v) {
                is String -> o.put(key, v)
                is Set<*> -> o.put(key, JSONArray(v.map { it.toString() }.sorted()))
                else -> o.put(key, v.toString())
            }
        }
        o.put("enabled_services", JSONArray(ServiceCatalogPrefs.getEnabledServices(ctx)))
        return o
    }

    /**
     * Only keys present in data are written, so absent keys keep their local values.
     */
    fun apply(ctx: Context, data: JSONObject) {
        val p = ctx.getSharedPreferences(WORKSHOP_PREFS, Context.MODE_PRIVATE)
        val e = p.edit()
        for (key in WORKSHOP_KEYS) {
            if (!data.has(key)) continue
            val raw = data.get(key)
            // An array becomes a string set only if the local value is already a set. Otherwise it
            // is stored as JSON text, which is the form WorkshopPrefs.getOfferedServices parses.
            if (raw is JSONArray && p.all[key] is Set<*>) {
                e.putStringSet(key, (0 until raw.length()).map { raw.getString(it) }.toSet())
            } else {
                e.putString(key, raw.toString())
            }
        }
        e.apply()

        // Enabled services are replaced only when the incoming object carries that array.
        data.optJSONArray("enabled_services")?.let { arr ->
            ServiceCatalogPrefs.setEnabledServices(ctx, (0 until arr.length()).map { arr.getString(it) })
        }
    }

    fun canonicalHash(o: JSONObject): String {
        val map = LinkedHashMap<String, String>()
        for (key in WORKSHOP_KEYS + "enabled_services") {
            // Missing and null entries are both skipped, so they hash the same.
            if (!o.has(key) || o.isNull(key)) continue
            val raw = o.get(key)
            map[key] = if (raw is JSONArray) {
                (0 until raw.length()).map { raw.optString(it) }.sorted().joinToString("\u0002")
            } else {
                raw.toString()
            }
        }
        return ProfileSyncRules.canonicalHash(map)
    }

    fun localHash(ctx: Context) = canonicalHash(collect(ctx))

    fun markOwnerEdit(ctx: Context) {
        SyncPrefs.setProfileDirty(ctx, true)
    }

    fun useServer(ctx: Context, json: String): Boolean {
        val obj = try {
            JSONObject(json)
        } catch (e: Exception) {
            return false
        }
        // Unparseable JSON or a blank workshop name returns false before anything local changes.
        if (obj.optString("workshop_name").isBlank()) return false
        apply(ctx, obj)
        // The hash comes from the server object itself, not from a fresh collect.
        val hash = canonicalHash(obj)
        SyncPrefs.setProfileAgreed(ctx, hash)
        SyncPrefs.setProfileDirty(ctx, false)
        SyncPrefs.setProfileConflict(ctx, "")
        return true
    }

    fun useLocal(ctx: Context) {
        val serverJson = SyncPrefs.profileConflict(ctx)
        // If the stored conflict JSON cannot be parsed, the agreed hash is left as it was.
        runCatching {
            if (serverJson.isNotEmpty()) {
                SyncPrefs.setProfileAgreed(ctx, canonicalHash(JSONObject(serverJson)))
            }
        }
        SyncPrefs.setProfileConflict(ctx, "")
        SyncPrefs.setProfileDirty(ctx, true)
        SyncWorker.kick(ctx)
    }

    fun restoreFromServer(ctx: Context): Boolean {
        // The pending conflict copy is used first, then the last server profile.
        val json = SyncPrefs.profileConflict(ctx).ifEmpty { SyncPrefs.lastServerProfile(ctx) }
        return useServer(ctx, json)
    }

    fun serverNameOf(json: String): String =
        runCatching { JSONObject(json).optString("workshop_name") }.getOrDefault("")
}
