/*
 * Backs the sync protocol's Store interface with one SQLite database. Outbox, pending,
 * shadow-sequence and in-flight lookups are direct queries on the sync_* tables, while shadow,
 * local-row and rejection work is delegated to SyncEngine. Maps cross the interface through
 * SyncEngine.toJson and toMap conversions, so callers see plain maps. No state is kept beyond the
 * database handle.
 */
package ir.dordabex.customermanager

import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONObject

/** پیادهٔ sqlite‌ای ِ واسطِ Store پروتکل همگام روی همان مناطقِ فعلیِ SyncEngine. */
class SqliteSyncStore internal constructor(internal val db: SupportSQLiteDatabase) : SyncProtocol.Store {
    /**
     * Only existence is checked, so an outbox row counts whatever operation it records.
     */
    override fun hasOutbox(table: String, key: String) =
        db.query("SELECT 1 FROM sync_outbox WHERE tbl = ? AND rkey = ? LIMIT 1", arrayOf(table, key)).use { c -> c.moveToFirst() }
    override fun readShadow(table: String, key: String) = SyncEngine.readShadow(db, table, key)?.let { SyncEngine.toMap(it) }
    /**
     * A null map removes the shadow row instead of writing one, so this then behaves exactly like
     * deleteShadow.
     */
    override fun writeShadow(table: String, key: String, data: Map<String, Any?>?) = if (data != null) SyncEngine.writeShadow(db, table, key, SyncEngine.toJson(data)) else SyncEngine.deleteShadow(db, table, key)
    override fun deleteShadow(table: String, key: String) = SyncEngine.deleteShadow(db, table, key)
    override fun readLocal(table: String, key: String) = SyncEngine.readRowForPush(db, table, key)?.let { SyncEngine.toMap(it) }
    @Throws(SyncCore.ConstraintViolation::class) override fun upsert(table: String, key: String, data: Map<String, Any?>) = SyncEngine.upsertLocal(db, table, key, SyncEngine.toJson(data))
    override fun deleteLocal(table: String, key: String) = SyncEngine.deleteLocal(db, table, key)
    override fun putPending(table: String, key: String, data: Map<String, Any?>) = db.execSQL("INSERT OR REPLACE INTO sync_pending(tbl, rkey, json) VALUES(?,?,?)", arrayOf(table, key, SyncEngine.toJson(data).toString()))
    override fun deletePending(table: String, key: String) = db.execSQL("DELETE FROM sync_pending WHERE tbl = ? AND rkey = ?", arrayOf(table, key))
    override fun keyExists(table: String, key: String): Boolean {
        // Catalog tables are keyed by id and all others by syncId, and the key itself is bound as
        // a parameter.
        val c = if (SyncEngine.isCatalog(table)) "id" else "syncId"
        // Table names cannot be bound, so backticks inside the name are escaped.
        return db.query("SELECT 1 FROM `${table.replace("`", "``")}` WHERE $c = ? LIMIT 1", arrayOf(key)).use { x -> x.moveToFirst() }
    }
    /**
     * Returns 0 when no shadow row exists, so a missing shadow and a stored sequence of zero look
     * the same to callers.
     */
    override fun shadowSeq(table: String, key: String) = db.query("SELECT seq FROM sync_shadow WHERE tbl = ? AND rkey = ?", arrayOf(table, key)).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
    /**
     * Only updates an existing shadow row; when none exists for the key, nothing is inserted and
     * the sequence is dropped.
     */
    override fun setShadowSeq(table: String, key: String, seq: Long) = db.execSQL("UPDATE sync_shadow SET seq = ? WHERE tbl = ? AND rkey = ?", arrayOf(seq, table, key))
    override fun hasPending(table: String, key: String) = db.query("SELECT 1 FROM sync_pending WHERE tbl = ? AND rkey = ? LIMIT 1", arrayOf(table, key)).use { c -> c.moveToFirst() }
    override fun enqueue(table: String, key: String) = db.execSQL("INSERT INTO sync_outbox(tbl, rkey, op) VALUES(?,?,'UPSERT')", arrayOf(table, key))
    override fun dropOutbox(table: String, key: String) = db.execSQL("DELETE FROM sync_outbox WHERE tbl = ? AND rkey = ?", arrayOf(table, key))
    override fun inflight(table: String, key: String) = db.query("SELECT json FROM sync_inflight WHERE tbl = ? AND rkey = ?", arrayOf(table, key)).use { c -> if (c.moveToFirst()) SyncEngine.toMap(JSONObject(c.getString(0))) else null }
    override fun clearInflight(table: String, key: String) = db.execSQL("DELETE FROM sync_inflight WHERE tbl = ? AND rkey = ?", arrayOf(table, key))
    /**
     * Unlike shadowSeq, a missing row yields null, so an absent old shadow differs from sequence
     * 0.
     */
    override fun oldShadowSeq(table: String, key: String) = db.query("SELECT seq FROM sync_shadow_old WHERE tbl = ? AND rkey = ?", arrayOf(table, key)).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
    override fun reject(r: SyncProtocol.Rejected) { SyncEngine.addRejected(db, r) }
}
