package ir.dordabex.customermanager

/**
 * Pure (Android-free) core of the sync engine.
 *
 * The three rules that keep local and remote equal:
 *  1. DELETE WINS — a remote delete removes the local row, its shadow and any
 *     pending event for the key.
 *  2. RECORDS MERGE PER FIELD — when this device has unsynced local changes,
 *     a remote record is merged three-way against the last-synced shadow, so
 *     locally changed fields are kept.
 *  3. TOPOLOGY AROUND REFERENCES — a record whose required local parent does
 *     not exist yet is not applied (the event stays in pending), and no
 *     foreign key is ever violated.
 */
object SyncCore {

    /** Required local parent key ref per table. */
    val REQUIRED_KEY_REFS: Map<String, Map<String, String>> = mapOf(
        "service_record_items" to mapOf("serviceId" to "services"),
    )

    class ConstraintViolation(message: String) : Exception(message)

    interface Store {
        fun hasOutbox(table: String, key: String): Boolean
        fun readLocal(table: String, key: String): Map<String, Any?>?
        fun readShadow(table: String, key: String): Map<String, Any?>?
        fun keyExists(table: String, key: String): Boolean
        /** @return non-zero when a local write happened */
        @Throws(ConstraintViolation::class)
        fun upsert(table: String, key: String, data: Map<String, Any?>): Int
        fun deleteLocal(table: String, key: String)
        fun writeShadow(table: String, key: String, data: Map<String, Any?>?)
        fun deleteShadow(table: String, key: String)
        fun deletePending(table: String, key: String)
        fun putPending(table: String, key: String, data: Map<String, Any?>)
    }

    /**
     * upsert() returns one of these values: 1 counts as APPLIED, and any other non-zero value
     * leaves the event pending.
     */
    const val WAITING = 0
    const val APPLIED = 1
    const val PARTIAL = 2

    /**
     * Applies one remote event and returns WAITING, APPLIED or PARTIAL. Unless
     * the result is APPLIED, the event is kept in pending for a later retry.
     */
    fun apply(store: Store, table: String, key: String, deleted: Boolean, data: Map<String, Any?>?): Int {
        if (deleted) {
            store.deletePending(table, key)
            store.deleteLocal(table, key)
            store.deleteShadow(table, key)
            return APPLIED
        }
        // A non-deleted event without data has nothing to apply, so nothing is written.
        if (data == null) return WAITING

        for ((refField, refTable) in REQUIRED_KEY_REFS[table] ?: emptyMap()) {
            // A missing or blank reference means no parent is required.
            val ref = data[refField]?.toString() ?: ""
            if (ref.isNotBlank() && !store.keyExists(refTable, ref)) {
                // Parent not arrived yet: keep the event pending.
                store.putPending(table, key, data)
                return WAITING
            }
        }

        // A merge happens only when this key has unsynced local changes; otherwise the server
        // record is written as is.
        val toWrite = if (store.hasOutbox(table, key)) {
            threeWay(store.readLocal(table, key), store.readShadow(table, key), data)
        } else {
            data
        }

        val changed = try {
            store.upsert(table, key, toWrite)
        } catch (violation: ConstraintViolation) {
            // Pending keeps the raw server data, not the merged record, so a retry merges again
            // against current local values.
            store.putPending(table, key, data)
            return WAITING
        }
        // The shadow gets the server data, not the merged result, so kept local fields still
        // differ from it and count as changed on the next merge.
        if (changed != 0) store.writeShadow(table, key, data)
        if (changed == APPLIED) store.deletePending(table, key)
        else store.putPending(table, key, data)
        return changed
    }

    /** Takes the server record but keeps the fields this device has changed locally. */
    fun threeWay(local: Map<String, Any?>?, oldShadow: Map<String, Any?>?, server: Map<String, Any?>): Map<String, Any?> {
        // With no local row there is nothing to keep, so the server record is used as is.
        if (local == null) return server
        val merged = LinkedHashMap(server)
        for ((field, serverValue) in server) {
            // Fields the local row lacks take the server value.
            if (!local.containsKey(field)) continue
            val localValue = local[field]
            // With no shadow, every local field counts as changed. A field missing from the shadow
            // counts as unchanged. Example: shadow price 100, local 120, server 150 gives 120; if
            // local were still 100, the result would be 150.
            val localChanged = oldShadow == null ||
                (oldShadow.containsKey(field) && !same(localValue, oldShadow[field]))
            if (!localChanged) continue
            if (!same(localValue, serverValue)) {
                merged[field] = localValue
            }
        }
        return merged
    }

    fun same(a: Any?, b: Any?): Boolean {
        val na = norm(a)
        val nb = norm(b)
        if (na == null) return nb == null
        // Numbers and booleans are normalized to Double, so 1, 1L, 1.0 and true all compare as
        // equal.
        if (na is Double && nb is Double) return na == nb
        // Values that are not numbers compare by their string form.
        return na.toString() == nb?.toString()
    }

    private fun norm(v: Any?): Any? = when {
        v == null -> null
        v is Boolean -> if (v) 1.0 else 0.0
        v is Number -> v.toDouble()
        // org.json.JSONObject.NULL must compare as null.
        v.toString() == "null" && v.javaClass.name == "org.json.JSONObject\$Null" -> null
        else -> v
    }
}
