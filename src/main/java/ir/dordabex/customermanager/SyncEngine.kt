/*
 * Keeps the local SQLite tables in step with a shared server in two directions. On push,
 * readOutbox collapses the queued sync_outbox rows to one entry per record, and pushAll sends them
 * in batches. Each record goes as a full row, or as a delta measured against its sync_shadow copy,
 * and the results are then applied in a transaction. On pull, pullAll pages through /sync/pull
 * from the stored lastSeq, handles a changed workspace or epoch (recovery through
 * sync_shadow_old), and applies each page in its own transaction. Reference columns are translated
 * between local ids and parent syncIds, and the sync_meta 'applying' flag brackets batches of
 * sync-driven writes.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.util.Base64
import androidx.sqlite.db.SupportSQLiteDatabase
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * موتور همگام‌سازی گروهی: تغییرهای صف محلی (sync_outbox، پر شده با تریگرهای SyncSchema) به سرور
 * فرستاده می‌شوند و تغییرهای دیگر گوشی‌ها با seq سرور گرفته و با SyncProtocol/SyncCore اعمال می‌شوند.
 * کلید هر رکورد syncId آن است؛ شناسه‌های محلی ارجاع (customerId و …) هنگام ارسال به syncId والد
 * و هنگام دریافت به شناسه‌ی محلی والد برگردانده می‌شوند.
 */
object SyncEngine {

    /** ترتیب ارسال: والدها پیش از فرزندها؛ حذف‌ها برعکس (PushAllEntryComparator). */
    val PUSH_ORDER: List<String> = listOf(
        "service_categories", "services", "service_warnings",
        "custom_repair_operations", "custom_extra_costs", "diag_vehicles",
        "customers", "vehicles", "appointments", "service_records", "intakes",
        "service_record_items", "service_reminders", "service_photos",
        "repair_operations", "repair_parts", "repair_extra_costs", "repair_quality_checks",
        "repair_photos", "warning_acks", "sms_relay",
    )

    /** مشخصات مشترک تعمیرگاه، رکوردی جدا از جدول‌های محلی. */
    const val PROFILE_TABLE = "workshop_profile"
    /**
     * The single key under which the workshop profile record is pushed together with
     * PROFILE_TABLE.
     */
    private const val PROFILE_KEY = "profile"

    /** ستون ارجاع ← جدول والد (شناسه‌ی محلی ↔ syncId والد). */
    private val REFS: Map<String, String> = mapOf(
        "customerId" to "customers",
        "vehicleId" to "vehicles",
        "intakeId" to "intakes",
        "serviceRecordId" to "service_records",
        "convertedServiceRecordId" to "service_records",
        "linkedAppointmentId" to "appointments",
    )

    /**
     * At most this many deduplicated outbox keys go in one /sync/push request; the rest wait for
     * the next pass of the pushAll loop.
     */
    private const val PUSH_BATCH = 200
    /**
     * Page size passed as limit to /sync/pull; pullAll and pullFull keep paging while the response
     * says has_more.
     */
    private const val PULL_LIMIT = 500

    /**
     * One outbox row. Only op "DELETE" is told apart; any other op makes pushAll read the record's
     * current local row.
     */
    data class Entry(val seq: Long, val tbl: String, val rkey: String, val op: String)

    /**
     * The result type of syncOnce.
     */
    sealed class Outcome {
        object Ok : Outcome()
        object Disabled : Outcome()
        object NeedLogin : Outcome()
        data class Failed(val message: String) : Outcome()
        data class UpdateRequired(val minVersion: Int?) : Outcome()
    }

    /** پاسخ ناموفق سرور در همگام‌سازی؛ [detail] کد خطای سرور است. */
    class HttpStatus(val code: Int, val detail: String, val minVersion: Int? = null) :
        Exception("HTTP $code $detail")

    /** یک ردیف sync_rejected. */
    data class RejectedRow(val id: Long, val r: SyncProtocol.Rejected)

    /** همه‌ی رکوردهای سرور در یک نگاه (برای برگرداندن حذف‌شده‌ها). */
    data class FullPull(val records: List<JSONObject>, val serverSeq: Long, val mySeed: Boolean)

    /**
     * Delegates to syncOnceBody, which yields one of the Outcome cases.
     */
    suspend fun syncOnce(ctx: Context): Outcome = syncOnceBody(ctx)

    /**
     * Raw SQL here runs on the writable database of Room's open helper, the same one
     * AppDatabase.runInTransaction works on.
     */
    private fun db(ctx: Context): SupportSQLiteDatabase =
        AppDatabase.getInstance(ctx).openHelper.writableDatabase

    /**
     * Guards are installed before the outbox triggers.
     */
    fun ensureInstalled(ctx: Context) {
        val d = db(ctx)
        SyncSchema.ensureGuards(d)
        SyncSchema.installOutboxTriggers(d)
    }

    /** روشن کردن همگام‌سازی پس از ورود؛ [resetNow] یعنی داده‌ی محلی کنار برود و از سرور بیاید. */
    fun enable(ctx: Context, role: String, resetNow: Boolean) {
        // Read before any pref is changed, so it reflects whether this device had joined before
        // this call.
        val firstJoin = !SyncPrefs.joinedBefore(ctx)
        ensureInstalled(ctx)
        if (resetNow) {
            // resetLocal also clears the seed flag, so a reset join never sends old local data up.
            resetLocal(ctx)
        } else {
            SyncPrefs.setDataRole(ctx, role)
            // Joining with data of its own: what the server lacks is sent after the first pull.
            if (firstJoin && hasLocalData(ctx)) SyncPrefs.setSeed(ctx, true)
        }
        // Set on both paths; pullAll clears it at its end, after working out the data role.
        SyncPrefs.setInitialPullPending(ctx, true)
        SyncPrefs.setEnabled(ctx, true)
    }

    fun isCatalog(table: String): Boolean = table in SyncSchema.CATALOG_TABLES

    // ── صف ───────────────────────────────────────────────

    fun pendingCount(ctx: Context): Int {
        val d = db(ctx)
        SyncSchema.ensureSyncTables(d)
        return d.query("SELECT COUNT(*) FROM (SELECT DISTINCT tbl, rkey FROM sync_outbox)").use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Stored as '1' or '0'; callers pair true and false in try/finally so an exception cannot
     * leave the flag on.
     */
    fun setApplying(db: SupportSQLiteDatabase, on: Boolean) {
        db.execSQL("INSERT OR REPLACE INTO sync_meta(k, v) VALUES('applying', ?)", arrayOf(if (on) "1" else "0"))
    }

    // ── ردیف محلی ↔ JSON ───────────────────────────────

    private fun q(t: String) = "`" + t.replace("`", "``") + "`"

    /** شرط WHERE و آرگومان‌های یافتن ردیف محلی با کلید همگام. */
    private fun keyWhere(table: String, key: String): Pair<String, Array<Any?>>? = when {
        // Catalog keys are the numeric local id; a non-numeric key yields null, which callers
        // treat as not found or waiting.
        isCatalog(table) -> key.toLongOrNull()?.let { "id = ?" to arrayOf<Any?>(it) }
        // Warnings have no syncId; the key is 'w-' plus the lowercase hex of serviceName's bytes,
        // e.g. serviceName "AB" gives 'w-4142'.
        table == SyncSchema.WARNINGS_TABLE -> "'w-' || lower(hex(`serviceName`)) = ?" to arrayOf(key)
        // Item keys are "recordSyncId:serviceId", split at the last colon: "abc:def:12" gives
        // record "abc:def" and service 12.
        table == SyncSchema.ITEMS_TABLE -> {
            val i = key.lastIndexOf(':')
            // No colon, or a colon at index 0, leaves no record part, so the key cannot be
            // resolved.
            if (i <= 0) null
            else "serviceRecordId = (SELECT id FROM service_records WHERE syncId = ?) AND serviceId = ?" to
                arrayOf(key.substring(0, i), key.substring(i + 1).toLongOrNull())
        }
        else -> "syncId = ?" to arrayOf(key)
    }

    /**
     * Blobs become Base64 without line breaks so they can travel as JSON strings; other types map
     * to Long, Double, String or null.
     */
    private fun cursorValue(c: Cursor, i: Int): Any? = when (c.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP)
        else -> c.getString(i)
    }

    /**
     * Returns null when the row is absent or its syncId is null.
     */
    private fun syncIdOf(db: SupportSQLiteDatabase, table: String, id: Long): String? =
        db.query("SELECT syncId FROM ${q(table)} WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /**
     * Returns null when no local row carries that syncId.
     */
    private fun localIdOf(db: SupportSQLiteDatabase, table: String, syncId: String): Long? =
        db.query("SELECT id FROM ${q(table)} WHERE syncId = ?", arrayOf(syncId)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        }

    /** ردیف محلی برای ارسال: بدون id محلی، با syncId والدها به‌جای شناسه‌های محلی. */
    fun readRowForPush(db: SupportSQLiteDatabase, table: String, key: String): JSONObject? {
        // An unresolvable key returns null, which pushAll sends as a DELETE.
        val (where, args) = keyWhere(table, key) ?: return null
        // The return inside use leaves readRowForPush itself, so a missing row yields null.
        val row = db.query("SELECT * FROM ${q(table)} WHERE $where LIMIT 1", args).use { c ->
            if (!c.moveToFirst()) return null
            // Column order of the row is kept in the map.
            val m = LinkedHashMap<String, Any?>()
            for (i in 0 until c.columnCount) m[c.getColumnName(i)] = cursorValue(c, i)
            m
        }
        // Catalog rows keep id because it is their sync key; other rows drop the device-specific
        // id.
        if (!isCatalog(table)) row.remove("id")
        for ((col, parent) in REFS) {
            if (!row.containsKey(col)) continue
            // A non-number or an id of 0 or less counts as no parent, e.g. customerId 0 becomes
            // JSON null.
            val id = (row[col] as? Number)?.toLong() ?: 0L
            // If the parent row is gone or has no syncId the reference is also sent as null.
            row[col] = if (id > 0) syncIdOf(db, parent, id) else null
        }
        return toJson(row)
    }

    /**
     * Column sets per table, filled on first use; a table that does not exist is cached as an
     * empty set.
     */
    private val columnCache = HashMap<String, Set<String>>()

    private fun columns(db: SupportSQLiteDatabase, table: String): Set<String> =
        synchronized(columnCache) {
            columnCache.getOrPut(table) {
                val out = LinkedHashSet<String>()
                db.query("PRAGMA table_info(${q(table)})").use { c ->
                    val n = c.getColumnIndex("name")
                    while (c.moveToNext()) out.add(c.getString(n))
                }
                out
            }
        }

    /**
     * رکورد دریافتی را در جدول محلی می‌نویسد (درج یا به‌روزرسانی) و APPLIED برمی‌گرداند.
     * والدِ نرسیده یا نقض قید → ConstraintViolation تا رکورد در pending بماند.
     */
    @Throws(SyncCore.ConstraintViolation::class)
    fun upsertLocal(db: SupportSQLiteDatabase, table: String, key: String, data: JSONObject): Int {
        // An empty set means the table is absent here, so the record is reported as waiting.
        val cols = columns(db, table)
        if (cols.isEmpty()) return SyncCore.WAITING
        val values = LinkedHashMap<String, Any?>()
        for (name in data.keys()) {
            // Fields with no local column are dropped; id is accepted only for catalog tables.
            if (name !in cols || (name == "id" && !isCatalog(table))) continue
            // JSON null becomes SQL NULL, and booleans become 1 or 0 since SQLite has no boolean
            // type.
            var v: Any? = data.opt(name).takeIf { it != JSONObject.NULL }
            if (v is Boolean) v = if (v) 1L else 0L
            val parent = REFS[name]
            if (parent != null) {
                val ref = v?.toString().orEmpty()
                // Blank or "null" means no parent and is stored as 0. Otherwise the parent's local
                // id is looked up, and a parent not yet present throws so the record waits.
                v = if (ref.isBlank() || ref == "null") 0L
                else localIdOf(db, parent, ref) ?: throw SyncCore.ConstraintViolation("$table.$name → $ref")
            }
            values[name] = v
        }
        // Items and warnings derive their key from other columns, so only other tables get syncId
        // set from the key.
        if (table != SyncSchema.ITEMS_TABLE && table != SyncSchema.WARNINGS_TABLE && "syncId" in cols) values["syncId"] = key
        // A catalog key must be numeric to become the row id; otherwise the record waits.
        if (isCatalog(table)) values["id"] = key.toLongOrNull() ?: return SyncCore.WAITING
        val (where, args) = keyWhere(table, key) ?: return SyncCore.WAITING
        // The existing row is found by its rowid so the later UPDATE can target exactly that row.
        val existing = db.query("SELECT rowid FROM ${q(table)} WHERE $where LIMIT 1", args).use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        }
        try {
            if (existing != null) {
                // Nothing to write counts as applied, since an UPDATE with an empty SET list would
                // be invalid SQL.
                if (values.isEmpty()) return SyncCore.APPLIED
                // Arguments are the values in column order followed by the rowid for the WHERE.
                db.execSQL("UPDATE ${q(table)} SET " + values.keys.joinToString(", ") { "${q(it)} = ?" } +
                    " WHERE rowid = ?", (values.values.toList() + existing).toTypedArray())
            } else {
                // Columns and placeholders come from the same ordered map, so they line up with
                // the arguments.
                db.execSQL("INSERT INTO ${q(table)} (" + values.keys.joinToString(", ") { q(it) } + ") VALUES (" +
                    values.keys.joinToString(", ") { "?" } + ")", values.values.toTypedArray())
            }
        } catch (e: SQLiteConstraintException) {
            // Unique, foreign-key or NOT NULL failures surface as ConstraintViolation, keeping the
            // record pending instead of aborting the batch.
            throw SyncCore.ConstraintViolation(e.message ?: table)
        }
        return SyncCore.APPLIED
    }

    /**
     * A key that cannot be resolved deletes nothing.
     */
    fun deleteLocal(db: SupportSQLiteDatabase, table: String, key: String) {
        val (where, args) = keyWhere(table, key) ?: return
        db.execSQL("DELETE FROM ${q(table)} WHERE $where", args)
    }

    /**
     * JSON null becomes Kotlin null; toJson does the reverse, so the two round-trip.
     */
    fun toMap(o: JSONObject): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        for (k in o.keys()) m[k] = o.opt(k).takeIf { it != JSONObject.NULL }
        return m
    }

    fun toJson(m: Map<String, Any?>): JSONObject {
        val o = JSONObject()
        for ((k, v) in m) o.put(k, v ?: JSONObject.NULL)
        return o
    }

    // ── سایه ────────────────────────────────────────────

    fun readShadow(db: SupportSQLiteDatabase, table: String, key: String): JSONObject? =
        db.query("SELECT json FROM sync_shadow WHERE tbl = ? AND rkey = ?", arrayOf(table, key)).use { c ->
            if (c.moveToFirst()) JSONObject(c.getString(0)) else null
        }

    /** seq سایه دست نمی‌خورد؛ ردیف تازه با seq صفر ساخته می‌شود. */
    fun writeShadow(db: SupportSQLiteDatabase, table: String, key: String, data: JSONObject) {
        // The first step creates the row only if missing, with seq 0; INSERT OR REPLACE would
        // instead reset an existing seq.
        db.execSQL("INSERT OR IGNORE INTO sync_shadow(tbl, rkey, json, seq) VALUES(?, ?, '{}', 0)", arrayOf(table, key))
        // The second step changes only json, leaving any stored seq as it was.
        db.execSQL("UPDATE sync_shadow SET json = ? WHERE tbl = ? AND rkey = ?", arrayOf(data.toString(), table, key))
    }

    fun deleteShadow(db: SupportSQLiteDatabase, table: String, key: String) {
        db.execSQL("DELETE FROM sync_shadow WHERE tbl = ? AND rkey = ?", arrayOf(table, key))
    }

    // ── ردشده‌ها ─────────────────────────────────────────

    fun addRejected(db: SupportSQLiteDatabase, r: SyncProtocol.Rejected) {
        // kind is stored by enum name; a missing local copy is stored as "", which rejectedRows
        // reads back as null.
        db.execSQL(
            "INSERT INTO sync_rejected(tbl, rkey, kind, detail, json, at) VALUES(?, ?, ?, ?, ?, ?)",
            arrayOf(r.table, r.key, r.kind.name, r.detail, r.local?.let { toJson(it).toString() } ?: "", r.at)
        )
    }

    /**
     * sync_rejected is ensured first so the count works even before sync was enabled.
     */
    fun rejectedCount(ctx: Context): Int {
        val d = db(ctx)
        SyncSchema.ensureSyncTables(d)
        return d.query("SELECT COUNT(*) FROM sync_rejected").use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    fun rejectedRows(ctx: Context): List<RejectedRow> {
        val d = db(ctx)
        SyncSchema.ensureSyncTables(d)
        val out = ArrayList<RejectedRow>()
        // Newest first; rows with the same time are ordered by descending id.
        d.query("SELECT id, tbl, rkey, kind, detail, json, at FROM sync_rejected ORDER BY at DESC, id DESC").use { c ->
            while (c.moveToNext()) {
                // A kind name this version does not know reads as UNKNOWN instead of failing the
                // whole list.
                val kind = runCatching { SyncProtocol.Kind.valueOf(c.getString(3)) }.getOrDefault(SyncProtocol.Kind.UNKNOWN)
                val json = c.getString(5)
                out.add(RejectedRow(c.getLong(0), SyncProtocol.Rejected(
                    c.getString(1), c.getString(2), kind, c.getString(4),
                    if (json.isNullOrBlank()) null else toMap(JSONObject(json)), c.getLong(6))))
            }
        }
        return out
    }

    fun clearRejected(ctx: Context) {
        val d = db(ctx)
        SyncSchema.ensureSyncTables(d)
        d.execSQL("DELETE FROM sync_rejected")
    }

    /** ردشده‌های تازه یک اعلان می‌شوند و دیده‌شده علامت می‌خورند. */
    fun notifyRejected(ctx: Context) {
        val d = db(ctx)
        // Only rows not yet marked seen count toward the notification.
        val fresh = d.query("SELECT COUNT(*) FROM sync_rejected WHERE seen = 0").use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        if (fresh == 0) return
        // Rows are marked seen before notifying, so each rejection is announced at most once even
        // if posting fails.
        d.execSQL("UPDATE sync_rejected SET seen = 1 WHERE seen = 0")
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Notification channels exist from API 26 on; creating the same channel again is harmless.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(android.app.NotificationChannel(
                "group_sync", "همگام‌سازی تعمیرگاه", android.app.NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = androidx.core.app.NotificationCompat.Builder(ctx, "group_sync")
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle("تغییرهای ردشده")
            .setContentText(PersianDateUtils.toPersianDigits(fresh.toString()) +
                " تغییر به سرور نرسید؛ در «حساب تعمیرگاه ← تغییرهای ردشده» ببینید.")
            .setAutoCancel(true)
            .build()
        // A denied notify is ignored; the rows stay marked seen and remain listed in the rejected
        // screen.
        try { nm.notify(7301, n) } catch (_: SecurityException) {}
    }

    // ── HTTP ────────────────────────────────────────────

    private fun http(ctx: Context, token: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        // Every request carries the token header and, when a body is given, a JSON body.
        val conn: HttpURLConnection = ServerHttp.open(ctx, path, method, 30_000)
        try {
            conn.setRequestProperty(WorkspaceApi.TOKEN_HEADER, token)
            if (body != null) WorkspaceApi.writeJson(conn, body)
            val code = conn.responseCode
            // A non-2xx reply throws HttpStatus with the server's error detail and X-Min-Version,
            // which is null if the header is absent or not a number.
            if (code !in 200..299) {
                val min = conn.getHeaderField("X-Min-Version")?.toIntOrNull()
                throw HttpStatus(code, ServerHttp.errorDetail(conn), min)
            }
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // The connection is released even when reading or parsing throws.
            conn.disconnect()
        }
    }

    // ── ارسال ───────────────────────────────────────────

    private fun readOutbox(db: SupportSQLiteDatabase): List<Entry> {
        // The last op per key wins; its seq is the highest queued for that key.
        val last = LinkedHashMap<Pair<String, String>, Entry>()
        // Rows come in seq order, so a later row replaces an earlier one for the same key: UPSERT
        // at seq 5 then DELETE at seq 7 leave Entry(7, DELETE).
        db.query("SELECT seq, tbl, rkey, op FROM sync_outbox ORDER BY seq").use { c ->
            while (c.moveToNext()) {
                val e = Entry(c.getLong(0), c.getString(1), c.getString(2), c.getString(3))
                last[e.tbl to e.rkey] = e
            }
        }
        // The map keeps first-seen order, so the comparator alone sets the push order.
        return last.values.sortedWith(PushAllEntryComparator())
    }

    fun pushAll(ctx: Context, token: String) {
        val d = db(ctx)
        val store = SqliteSyncStore(d)
        val database = AppDatabase.getInstance(ctx)
        // The profile goes in its own request before the table records.
        pushProfileIfDirty(ctx, token)
        var guard = 0
        // Each pass re-reads the outbox, so keys trimmed by the previous pass drop out; the loop
        // stops when the queue is empty or after 100 passes.
        while (guard++ < 100) {
            val entries = readOutbox(d)
            if (entries.isEmpty()) return
            // Only the first 200 keys in push order go in this request.
            val batch = entries.take(PUSH_BATCH)
            val changes = JSONArray()
            // A null value marks a key sent as DELETE; otherwise it holds the full local row.
            val sent = HashMap<Pair<String, String>, Map<String, Any?>?>()
            val sentSeq = HashMap<Pair<String, String>, Long>()
            for (e in batch) {
                val tk = e.tbl to e.rkey
                // The highest queued seq for the key, used later to trim exactly what this request
                // covered.
                sentSeq[tk] = e.seq
                // A row missing locally is sent as a DELETE even if its last queued op was an
                // upsert.
                val local = if (e.op == "DELETE") null else readRowForPush(d, e.tbl, e.rkey)
                if (local == null) {
                    changes.put(JSONObject().put("table", e.tbl).put("key", e.rkey).put("op", "DELETE"))
                    sent[tk] = null
                    continue
                }
                val full = toMap(local)
                // base_seq is the server seq of the last synced copy, from the store's shadow.
                val shadow = store.readShadow(e.tbl, e.rkey)
                val change = JSONObject().put("table", e.tbl).put("key", e.rkey).put("op", "UPSERT")
                    .put("base_seq", store.shadowSeq(e.tbl, e.rkey))
                if (shadow != null) {
                    // Only the fields changed since the last synced copy travel.
                    val delta = full.filter { (k, v) -> !shadow.containsKey(k) || !SyncCore.same(v, shadow[k]) }
                    if (delta.isEmpty()) {
                        // Nothing differs from the synced copy, so the queue rows up to this seq
                        // are dropped and nothing is sent for the key.
                        d.execSQL("DELETE FROM sync_outbox WHERE tbl = ? AND rkey = ? AND seq <= ?", arrayOf(e.tbl, e.rkey, e.seq))
                        continue
                    }
                    // A partial change carries only the differing fields, e.g. only phone when
                    // just the phone was edited.
                    change.put("data", toJson(delta)).put("partial", true)
                } else {
                    // With no synced copy, the whole row is sent.
                    change.put("data", local)
                }
                // The full local row is recorded as in flight while the request is outstanding.
                d.execSQL("INSERT OR REPLACE INTO sync_inflight(tbl, rkey, json) VALUES(?, ?, ?)",
                    arrayOf(e.tbl, e.rkey, local.toString()))
                sent[tk] = full
                changes.put(change)
            }
            // Every key in the batch was unchanged and trimmed; the queue shrank, so the next pass
            // makes progress.
            if (changes.length() == 0) continue
            // The stored epoch goes with the push.
            val resp = http(ctx, token, "POST", "/sync/push",
                JSONObject().put("epoch", SyncPrefs.epoch(ctx)).put("changes", changes))
            val results = parseResults(resp.optJSONArray("results") ?: JSONArray(), resp.optLong("server_seq"))
            // Results and queue trimming are applied together in one transaction with the applying
            // flag on.
            database.runInTransaction {
                setApplying(d, true)
                try {
                    // Returns the keys accepted by the server.
                    val ok = SyncProtocol.handleResults(store, results, sent, PushOrderIndex, System.currentTimeMillis())
                    for (r in results) {
                        // Every answered key leaves the queue up to the seq sent; later edits stay.
                        val seq = sentSeq[r.table to r.key] ?: continue
                        // Trimming stops at the sent seq, so an edit queued while the request ran
                        // (seq 15 after 12 was sent) stays for the next pass.
                        d.execSQL("DELETE FROM sync_outbox WHERE tbl = ? AND rkey = ? AND seq <= ?", arrayOf(r.table, r.key, seq))
                    }
                    // Only accepted, non-deleted rows of file tables queue their photo files.
                    for ((t, k) in ok) if (t in SyncPhotos.FILE_TABLES && sent[t to k] != null) SyncPhotos.queueIfChanged(ctx, d, t, k)
                } finally {
                    setApplying(d, false)
                }
            }
        }
    }

    /**
     * Results missing "seq" get null; absent text fields become "" through optString.
     */
    private fun parseResults(arr: JSONArray, serverSeq: Long): List<SyncProtocol.Result> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val cur = o.optJSONObject("current")?.let { c ->
                SyncProtocol.Current(c.optJSONObject("data")?.let { toMap(it) }, c.optLong("seq"), c.optBoolean("deleted"))
            }
            SyncProtocol.Result(
                o.getString("table"), o.getString("key"), o.getString("status"),
                if (o.has("seq")) o.getLong("seq") else null, serverSeq, cur,
                o.optString("deleted_by"), o.optString("reason"), o.optString("existing_text"),
            )
        }

    // ── مشخصات تعمیرگاه ─────────────────────────────────

    private fun profileSeqKey() = "profile_seq"

    /**
     * A missing or non-numeric value reads as 0.
     */
    private fun metaLong(d: SupportSQLiteDatabase, k: String): Long =
        d.query("SELECT v FROM sync_meta WHERE k = ?", arrayOf(k)).use { c -> if (c.moveToFirst()) c.getString(0).toLongOrNull() ?: 0L else 0L }

    private fun setMeta(d: SupportSQLiteDatabase, k: String, v: String) =
        d.execSQL("INSERT OR REPLACE INTO sync_meta(k, v) VALUES(?, ?)", arrayOf(k, v))

    /** فقط مالک مشخصات را می‌فرستد؛ با تعارض ثبت‌شده چیزی نمی‌رود تا مالک تصمیم بگیرد. */
    private fun pushProfileIfDirty(ctx: Context, token: String) {
        // Sends only when this user is owner, the profile is dirty and no conflict is waiting for
        // a decision.
        if (!WorkspacePrefs.isOwner(ctx) || !SyncPrefs.profileDirty(ctx) || SyncPrefs.profileConflict(ctx).isNotEmpty()) return
        val d = db(ctx)
        val data = WorkshopProfileSync.collect(ctx)
        val change = JSONObject().put("table", PROFILE_TABLE).put("key", PROFILE_KEY).put("op", "UPSERT")
            .put("data", data).put("base_seq", metaLong(d, profileSeqKey()))
        val resp = http(ctx, token, "POST", "/sync/push",
            JSONObject().put("epoch", SyncPrefs.epoch(ctx)).put("changes", JSONArray().put(change)))
        // With no result the dirty flag stays set, so the next push tries again.
        val r = resp.optJSONArray("results")?.optJSONObject(0) ?: return
        when (r.optString("status")) {
            "OK" -> {
                // On success the new seq, the sent copy and its hash become the agreed state, and
                // the dirty flag is cleared.
                setMeta(d, profileSeqKey(), r.optLong("seq").toString())
                SyncPrefs.setLastServerProfile(ctx, data.toString())
                SyncPrefs.setProfileAgreed(ctx, WorkshopProfileSync.canonicalHash(data))
                SyncPrefs.setProfileDirty(ctx, false)
            }
            // The server has a newer profile: the owner chooses (Dashboard / Settings).
            "CONFLICT" -> r.optJSONObject("current")?.optJSONObject("data")?.let { server ->
                setMeta(d, profileSeqKey(), r.optJSONObject("current")!!.optLong("seq").toString())
                SyncPrefs.setLastServerProfile(ctx, server.toString())
                SyncPrefs.setProfileConflict(ctx, server.toString())
            }
        }
    }

    /** مشخصات دریافتی: بی‌تغییرِ محلی اعمال می‌شود؛ با تغییر محلیِ مالک، تعارض ثبت می‌شود. */
    private fun applyProfile(ctx: Context, d: SupportSQLiteDatabase, data: JSONObject, seq: Long) {
        // The seq and the server copy are recorded whichever branch follows.
        setMeta(d, profileSeqKey(), seq.toString())
        SyncPrefs.setLastServerProfile(ctx, data.toString())
        val serverHash = WorkshopProfileSync.canonicalHash(data)
        val localHash = WorkshopProfileSync.localHash(ctx)
        when {
            // Same content on both sides: the conflict is cleared and the profile counts as
            // agreed.
            serverHash == localHash -> {
                SyncPrefs.setProfileAgreed(ctx, serverHash)
                SyncPrefs.setProfileDirty(ctx, false)
                SyncPrefs.setProfileConflict(ctx, "")
            }
            // Local unsent edits, or an owner whose local profile drifted from the last agreed
            // hash, keep the local profile and record a conflict.
            SyncPrefs.profileDirty(ctx) || (WorkspacePrefs.isOwner(ctx) && SyncPrefs.profileAgreed(ctx).let { it.isNotEmpty() && it != localHash }) ->
                SyncPrefs.setProfileConflict(ctx, data.toString())
            else -> {
                // Otherwise the server profile replaces the local one.
                WorkshopProfileSync.apply(ctx, data)
                SyncPrefs.setProfileAgreed(ctx, serverHash)
            }
        }
    }

    // ── دریافت ──────────────────────────────────────────

    fun pullAll(ctx: Context, token: String) {
        val d = db(ctx)
        val database = AppDatabase.getInstance(ctx)
        var guard = 0
        while (guard++ < 1000) {
            // Each page starts from the last seq stored by the previous page.
            val resp = http(ctx, token, "GET", "/sync/pull?since=${SyncPrefs.lastSeq(ctx)}&limit=$PULL_LIMIT")
            // After a workspace reset lastSeq is 0 again, so the loop starts over; the guard still
            // counts the pass.
            if (!checkWorkspace(ctx, resp.optString("workspace_id"))) continue
            val epoch = resp.optString("epoch")
            val stored = SyncPrefs.epoch(ctx)
            // A change is seen only when both the stored and the received epochs are non-empty.
            if (stored.isNotEmpty() && epoch.isNotEmpty() && stored != epoch) {
                // The server began a new sync epoch: pull everything again, keeping local edits newer than it.
                startRecovery(ctx, d)
                SyncPrefs.setEpoch(ctx, epoch)
                continue
            }
            if (epoch.isNotEmpty()) SyncPrefs.setEpoch(ctx, epoch)
            val role = resp.optString("role")
            // The role is updated only when the server sent a real one that differs.
            if (role.isNotBlank() && role != "null" && role != WorkspacePrefs.role(ctx)) WorkspacePrefs.updateRole(ctx, role)
            val changes = resp.optJSONArray("changes") ?: JSONArray()
            val changed = Ref.BooleanRef()
            // The whole page is applied in one transaction, in recovery mode while a recovery is
            // running.
            database.runInTransaction(ApplyPulledChanges(d, changes, changed, ctx, SyncPrefs.recovering(ctx)))
            // Advanced only after the transaction completes, so a page that failed is fetched
            // again; without "seq" the old value stays.
            SyncPrefs.setLastSeq(ctx, resp.optLong("seq", SyncPrefs.lastSeq(ctx)))
            if (!resp.optBoolean("has_more")) break
        }
        // Recovery ends only after the pull loop has finished, so every page has been seen first.
        if (SyncPrefs.recovering(ctx)) {
            database.runInTransaction {
                setApplying(d, true)
                // The recovery is finished over the keys that had shadows before it began, then
                // that snapshot is cleared.
                try { SyncProtocol.finishRecovery(SqliteSyncStore(d), recoveryKeys(d)) } finally { setApplying(d, false) }
                d.execSQL("DELETE FROM sync_shadow_old")
            }
            SyncPrefs.setRecovering(ctx, false)
        }
        val newRole = AccountContext.dataRoleAfterPull(SyncPrefs.dataRole(ctx),
            SyncPrefs.initialPullPending(ctx), SyncPrefs.resetPending(ctx), WorkspacePrefs.role(ctx))
        if (newRole != null) SyncPrefs.setDataRole(ctx, newRole)
        // Cleared after the data role has been computed from it.
        SyncPrefs.setInitialPullPending(ctx, false)
    }

    /** false وقتی داده‌ی محلی به‌خاطر تعمیرگاه دیگر پاک شد و دریافت باید از نو آغاز شود. */
    private fun checkWorkspace(ctx: Context, received: String): Boolean {
        // The decision uses the stored workspace, the received one and the number of pending local
        // records.
        when (AccountContext.onPulledWorkspace(SyncPrefs.workspaceId(ctx), received, pendingCount(ctx))) {
            AccountContext.PullWorkspace.SAME -> {}
            AccountContext.PullWorkspace.ADOPT -> SyncPrefs.setWorkspaceId(ctx, received)
            AccountContext.PullWorkspace.RESET -> {
                // Local data is wiped and the new workspace adopted; returning false makes pullAll
                // pull again from zero.
                resetLocal(ctx)
                SyncPrefs.setWorkspaceId(ctx, received)
                return false
            }
            AccountContext.PullWorkspace.END_SESSION -> {
                WorkspacePrefs.endSession(ctx, "WORKSPACE_CHANGED")
                // The session is ended, and a 401 stops the current sync.
                throw HttpStatus(401, "WORKSPACE_CHANGED")
            }
        }
        return true
    }

    private fun startRecovery(ctx: Context, d: SupportSQLiteDatabase) {
        // The snapshot keeps each key's old shadow seq while the shadows themselves are cleared,
        // so the next pull starts from zero.
        d.execSQL("DELETE FROM sync_shadow_old")
        d.execSQL("INSERT OR REPLACE INTO sync_shadow_old(tbl, rkey, seq) SELECT tbl, rkey, seq FROM sync_shadow")
        d.execSQL("DELETE FROM sync_shadow")
        SyncPrefs.setLastSeq(ctx, 0L)
        SyncPrefs.setRecovering(ctx, true)
    }

    /**
     * Keys that had a synced copy before recovery began.
     */
    private fun recoveryKeys(d: SupportSQLiteDatabase): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        d.query("SELECT tbl, rkey FROM sync_shadow_old").use { c -> while (c.moveToNext()) out.add(c.getString(0) to c.getString(1)) }
        return out
    }

    /** یک دسته از تغییرهای دریافتی را در تراکنش فراخواننده اعمال می‌کند ([recovering] = بازیابی پس از دوره‌ی تازه). */
    fun runBatch(db: SupportSQLiteDatabase, array: JSONArray, changed: Ref.BooleanRef, ctx: Context, recovering: Boolean) {
        // Every write in the batch, including the pending retry, runs with the applying flag on.
        val store = SqliteSyncStore(db)
        setApplying(db, true)
        try {
            for (i in 0 until array.length()) {
                val ch = array.getJSONObject(i)
                val table = ch.getString("table")
                val key = ch.getString("key")
                val seq = ch.optLong("seq")
                val deleted = ch.optBoolean("deleted")
                val data = ch.optJSONObject("data")
                // The profile is applied through applyProfile and never touches a table.
                if (table == PROFILE_TABLE) {
                    if (data != null) applyProfile(ctx, db, data, seq)
                    continue
                }
                // A table this app version lacks is skipped rather than failing the round.
                if (columns(db, table).isEmpty()) continue
                val map = data?.let { toMap(it) }
                if (recovering) {
                    // changed is set for any outcome other than waiting.
                    if (SyncProtocol.applyRecovering(store, table, key, deleted, map, seq) != SyncProtocol.Recovery.WAITING) changed.element = true
                } else if (SyncProtocol.applyPulled(store, table, key, deleted, map, seq) != SyncCore.WAITING) {
                    changed.element = true
                }
                val file = ch.optString("file")
                // File state is recorded only for live records whose file is reported as STORED or
                // MISSING.
                if (!deleted && (file == "STORED" || file == "MISSING")) {
                    db.execSQL("INSERT OR REPLACE INTO sync_file_state(tbl, rkey, state) VALUES(?, ?, ?)", arrayOf(table, key, file))
                }
            }
            // Records waiting on a parent are retried after the whole page, so a parent that
            // arrived later in the same page is found.
            retryPending(store, db)
        } finally {
            setApplying(db, false)
        }
    }

    /** رکوردهای منتظر والد، به ترتیب ارسال، دوباره امتحان می‌شوند. */
    private fun retryPending(store: SqliteSyncStore, db: SupportSQLiteDatabase) {
        val rows = ArrayList<Triple<String, String, String>>()
        db.query("SELECT tbl, rkey, json FROM sync_pending").use { c ->
            while (c.moveToNext()) rows.add(Triple(c.getString(0), c.getString(1), c.getString(2)))
        }
        // Retried in the order the comparator gives; those whose parent is still missing stay
        // pending.
        for ((t, k, json) in rows.sortedWith(RetryPendingTripleComparator())) {
            SyncCore.apply(store, t, k, false, toMap(JSONObject(json)))
        }
    }

    /** همه‌ی رکوردهای سرور، بی‌آنکه چیزی محلی عوض شود. */
    fun pullFull(ctx: Context, token: String): FullPull {
        // Starts from zero with its own cursor and leaves lastSeq and local tables untouched.
        val out = ArrayList<JSONObject>()
        var since = 0L
        var serverSeq = 0L
        var guard = 0
        while (guard++ < 1000) {
            val resp = http(ctx, token, "GET", "/sync/pull?since=$since&limit=$PULL_LIMIT")
            val arr = resp.optJSONArray("changes") ?: JSONArray()
            for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
            since = resp.optLong("seq", since)
            // Takes the value from the last page read.
            serverSeq = resp.optLong("server_seq")
            if (!resp.optBoolean("has_more")) break
        }
        // mySeed reports whether this device still has a seed pending.
        return FullPull(out, serverSeq, SyncPrefs.seedPending(ctx))
    }

    /**
     * پس از برگرداندن یک بازنشانی مالی، سایه‌ی رکوردهای مالیِ پیش از آن باطل می‌شود تا دریافت
     * بعدی از صفر آن‌ها را دوباره بنویسد.
     */
    fun invalidateAfterFinanceReset(ctx: Context, full: FullPull, entry: JSONObject) {
        val d = db(ctx)
        val table = entry.optString("table")
        for (rec in full.records) {
            val t = rec.optString("table")
            // A blank table in the entry invalidates shadows of every table.
            if (table.isNotBlank() && t != table) continue
            deleteShadow(d, t, rec.optString("key"))
        }
        // Pulling again from zero rewrites the records whose shadows were removed.
        SyncPrefs.setLastSeq(ctx, 0L)
        SyncPrefs.setFinanceIncomplete(ctx, true)
    }

    // ── نقش، ریست، داده‌ی محلی ─────────────────────────

    /** با ترفیع یا تنزل نقش، داده‌ی محلی پس از خالی شدن صف از نو گرفته می‌شود. */
    fun checkRoleData(ctx: Context) {
        val current = WorkspacePrefs.role(ctx)
        val reset = AccountContext.roleReset(current, SyncPrefs.dataRole(ctx))
        // Nothing to do when the role did not move, or when a reset is already pending.
        if (reset == AccountContext.RoleReset.NONE || SyncPrefs.resetPending(ctx)) return
        SyncPrefs.setResetPending(ctx, true)
        // A promotion from a role whose queue lacked finance data also marks finance as
        // incomplete.
        if (reset == AccountContext.RoleReset.PROMOTION && AccountContext.queueLacksFinance(SyncPrefs.lastMemberRole(ctx))) {
            SyncPrefs.setFinanceIncomplete(ctx, true)
        }
    }

    /** داده‌ی محلی پاک و همه‌چیز از سرور از نو گرفته می‌شود. */
    fun resetLocal(ctx: Context) {
        // Business data and sync queues go first, then the sync prefs are cleared and the data
        // role set to pending.
        wipeLocalBusinessData(ctx)
        SyncPrefs.clearSyncState(ctx)
        SyncPrefs.setDataRole(ctx, AccountContext.DATA_ROLE_PENDING)
        SyncPrefs.setInitialPullPending(ctx, true)
        SyncPrefs.setSeed(ctx, false)
    }

    /**
     * Recomputed on each access; catalogs and diag_vehicles are left out.
     */
    private val BUSINESS_TABLES: List<String>
        get() = PUSH_ORDER.filter { it !in SyncSchema.CATALOG_TABLES && it != "diag_vehicles" }

    fun hasLocalData(ctx: Context): Boolean {
        val d = db(ctx)
        // Checks only these three tables; one row in any of them counts as local data.
        return listOf("customers", "vehicles", "service_records").any { t ->
            d.query("SELECT 1 FROM ${q(t)} LIMIT 1").use { it.moveToFirst() }
        }
    }

    fun serverHasData(ctx: Context, token: String): Boolean =
        http(ctx, token, "GET", "/sync/status").optBoolean("has_data")

    /** پاک کردن داده‌ی کاری (بدون کاتالوگ و بانک دیاگ) و صف‌های همگام‌سازی، بی‌آنکه چیزی صف شود. */
    fun wipeLocalBusinessData(ctx: Context) {
        val d = db(ctx)
        SyncSchema.ensureSyncTables(d)
        AppDatabase.getInstance(ctx).runInTransaction {
            setApplying(d, true)
            try {
                // Reverse push order deletes children before parents; tables absent here are
                // skipped.
                for (t in BUSINESS_TABLES.reversed()) if (columns(d, t).isNotEmpty()) d.execSQL("DELETE FROM ${q(t)}")
                for (t in listOf("sync_outbox", "sync_shadow", "sync_shadow_old", "sync_pending", "sync_inflight",
                        "sync_file_up", "sync_file_state", "sync_file_sent")) d.execSQL("DELETE FROM $t")
            } finally {
                setApplying(d, false)
            }
        }
        // The next pull starts from the beginning.
        SyncPrefs.setLastSeq(ctx, 0L)
    }

    /** داده‌ی فقط‌محلی (نه روی سرور، نه در صف) پس از نخستین دریافت فرستاده می‌شود. */
    fun seedLocalOnlyIfPending(ctx: Context) {
        // Runs only while a seed is pending and clears it once done.
        if (!SyncPrefs.seedPending(ctx)) return
        val d = db(ctx)
        val store = SqliteSyncStore(d)
        for (t in PUSH_ORDER) {
            if (columns(d, t).isEmpty()) continue
            val keys = ArrayList<String>()
            // Builds the same key expressions keyWhere matches on; an item whose record has no
            // syncId yields a NULL key.
            val keyCol = when {
                isCatalog(t) -> "id"
                t == SyncSchema.WARNINGS_TABLE -> "'w-' || lower(hex(`serviceName`))"
                t == SyncSchema.ITEMS_TABLE -> "(SELECT syncId FROM service_records r WHERE r.id = serviceRecordId) || ':' || serviceId"
                else -> "syncId"
            }
            // NULL keys are skipped.
            d.query("SELECT $keyCol FROM ${q(t)}").use { c -> while (c.moveToNext()) c.getString(0)?.let { keys.add(it) } }
            for (k in keys) {
                // A record is queued only when serverLacks decides from whether it has a shadow, a
                // pending copy or an outbox entry.
                if (SyncProtocol.serverLacks(store.readShadow(t, k) != null, store.hasPending(t, k), store.hasOutbox(t, k))) {
                    store.enqueue(t, k)
                }
            }
        }
        SyncPrefs.setSeed(ctx, false)
    }

    /** سابقه‌ی پذیرش‌های تحویل‌شده‌ای که هنوز نسخه‌ی ثابت (snapshot) ندارند، ساخته می‌شود. */
    suspend fun buildMissingSnapshots(ctx: Context) {
        val database = AppDatabase.getInstance(ctx)
        val d = database.openHelper.writableDatabase
        val rows = ArrayList<Pair<Long, Long>>()
        d.query(
            "SELECT r.id, i.id, r.snapshotJson, i.status FROM service_records r " +
                "JOIN intakes i ON i.convertedServiceRecordId = r.id"
        ).use { c ->
            while (c.moveToNext()) {
                // The decision takes the workspace mode, the stored snapshot ("" when NULL) and
                // the intake status.
                if (SyncProtocol.needsSnapshot(WorkspacePrefs.isFull(ctx), c.getString(2) ?: "", c.getString(3))) {
                    rows.add(c.getLong(0) to c.getLong(1))
                }
            }
        }
        // Rows are collected first and updated after the cursor is closed.
        for ((recordId, intakeId) in rows) {
            // An intake that has gone away is skipped.
            val intake = database.intakeDao().getById(intakeId) ?: continue
            val json = ServiceHistorySnapshot.build(ctx, intake)
            // An empty build leaves the record unchanged.
            if (json.isNotEmpty()) d.execSQL("UPDATE service_records SET snapshotJson = ? WHERE id = ?", arrayOf(json, recordId))
        }
    }
}
