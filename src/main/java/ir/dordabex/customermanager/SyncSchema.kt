package ir.dordabex.customermanager

import androidx.sqlite.db.SupportSQLiteDatabase
import java.security.MessageDigest
import java.util.UUID

/**
 * طرحِ جداول، میگریشن‌ها و تریگرهای همگام‌سازی در یک جا.
 */
object SyncSchema {

    /** عبارتِ SQL که یک UUID نسخهٔ ۴ تصادفی می‌سازد. */
    private const val UUID_SQL =
        "lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || substr(lower(hex(randomblob(2))), 2) || '-' || substr('89ab', 1 + (abs(random()) % 4), 1) || substr(lower(hex(randomblob(2))), 2) || '-' || lower(hex(randomblob(6)))"

    private val TABLES_V28 = listOf(
        "customers", "vehicles", "appointments", "intakes", "repair_operations",
        "repair_parts", "repair_extra_costs", "repair_quality_checks", "service_records",
        "service_reminders", "warning_acks", "custom_repair_operations", "custom_extra_costs"
    )
    private val TABLES_V29 = listOf("repair_photos", "service_photos")
    private val TABLES_V30 = listOf("diag_vehicles")

    /** همهٔ جداولی که ستونِ `syncId` دارند. */
    val TABLES_WITH_SYNC_ID = TABLES_V28 + TABLES_V29 + TABLES_V30

    /** جداول کاتالاگ: کلیدشان خود `id` است (جداولشان `syncId` ندارند). */
    val CATALOG_TABLES = listOf("service_categories", "services")

    /** `syncId` پایدار و قطعی برای ردیفِ diag_vehicles (هشِ MD5 از `commonName|diagName`). */
    fun diagSyncId(commonName: String, diagName: String): String {
        // MD5 of "commonName|diagName" gives the same key on every device for the same pair, so
        // rows created separately match. The result is "dv-" plus 32 hex chars (35 in total).
        // ("a|b","c") and ("a","b|c") hash the same.
        val h = MessageDigest.getInstance("MD5")
            .digest("$commonName|$diagName".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "dv-$h"
    }

    /** جدولِ رِلهٔ پیامک. */
    const val SMS_RELAY_TABLE = "sms_relay"

    /** آیتم ثبت خدمت بدونِ شناسهٔ طبیعی — کلیدش (والدِ syncId، شناسهٔ خدمت). */
    const val ITEMS_TABLE = "service_record_items"
    /** هشدارهای سراسری (هر نامِ خدمت یک ردیف). */
    const val WARNINGS_TABLE = "service_warnings"

    fun migrateTo28(db: SupportSQLiteDatabase) {
        addSyncId(db, TABLES_V28)
    }

    fun migrateTo29(db: SupportSQLiteDatabase) {
        addSyncId(db, TABLES_V29)
    }

    /** ستونِ `syncId` را به diag_vehicles می‌افزاید و با هشِ قطعیِ هر ردیف پر می‌کند. */
    fun migrateTo30(db: SupportSQLiteDatabase) {
        // A NOT NULL column added to a table with existing rows needs a default. The empty string
        // is replaced below, before the unique index is built.
        db.execSQL("ALTER TABLE `diag_vehicles` ADD COLUMN `syncId` TEXT NOT NULL DEFAULT ''")
        // Rows are read into memory and the cursor is closed before any UPDATE runs, so the table
        // is never changed while it is being iterated.
        val rows = ArrayList<Triple<Long, String, String>>()
        db.query("SELECT id, commonName, diagName FROM diag_vehicles").use { cursor ->
            while (cursor.moveToNext()) {
                // Null names are hashed as empty strings, so every row still gets a key.
                rows.add(Triple(cursor.getLong(0), cursor.getString(1) ?: "", cursor.getString(2) ?: ""))
            }
        }
        // A duplicate hash falls back to a random UUID, so only the first row of a pair keeps the
        // deterministic key.
        val seen = HashSet<String>()
        for ((id, commonName, diagName) in rows) {
            var syncId = diagSyncId(commonName, diagName)
            // هشِ تکراری با شناسهٔ تصادفی جایگزین می‌شود تا اندیسِ یکتا ساخته شود.
            if (!seen.add(syncId)) {
                syncId = UUID.randomUUID().toString()
            }
            db.execSQL("UPDATE diag_vehicles SET syncId = ? WHERE id = ?", arrayOf<Any>(syncId, id))
        }
        // The index comes last. It would fail if any two rows still shared a syncId.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_diag_vehicles_syncId` ON `diag_vehicles` (`syncId`)")
    }

    /** ستونِ `syncId` را می‌افزاید، ردیف‌های موجود را با UUID تصادفی پر می‌کند و اندیسِ یکتا می‌سازد. */
    private fun addSyncId(db: SupportSQLiteDatabase, tables: List<String>) {
        for (t in tables) {
            // The order is add, fill, then index. Indexing while all rows hold '' would violate
            // uniqueness.
            db.execSQL("ALTER TABLE `$t` ADD COLUMN `syncId` TEXT NOT NULL DEFAULT ''")
            // randomblob/random are evaluated per row, so each existing row gets its own id.
            db.execSQL("UPDATE `$t` SET `syncId` = ($UUID_SQL) WHERE `syncId` = ''")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_${t}_syncId` ON `$t` (`syncId`)")
        }
    }

    /**
     * جداولِ همگام‌سازی را می‌سازد و روی هر جدولِ دارای `syncId` تریگری نصب می‌کند
     * که `syncId` غیرخالی را پس از تغییر به مقدارِ قبلی برمی‌گرداند.
     */
    fun ensureGuards(db: SupportSQLiteDatabase) {
        ensureSyncTables(db)

        for (t in TABLES_WITH_SYNC_ID) {
            // An empty old syncId may be set once. After that, any change is reverted. The inner
            // UPDATE makes NEW equal OLD, so the WHEN clause stops further firing.
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_keep_id_${t}` AFTER UPDATE OF `syncId` ON `${t}`
                WHEN OLD.`syncId` <> '' AND NEW.`syncId` <> OLD.`syncId`
                BEGIN
                    UPDATE `${t}` SET `syncId` = OLD.`syncId` WHERE `id` = NEW.`id`;
                END
                """.trimIndent()
            )
        }
    }

    /** جدول‌های همگام‌سازی — اجرای تکراری امن است. */
    fun ensureSyncTables(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `op` TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_meta` (`k` TEXT PRIMARY KEY NOT NULL, `v` TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_pending` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rkey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_shadow` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rkey`))")
        // اگر `sync_shadow` قدیمی ستونِ `seq` ندارد، اضافه‌اش می‌کند.
        var shadowHasSeq = false
        db.query("PRAGMA table_info(`sync_shadow`)").use { cur ->
            val col = cur.getColumnIndex("name")
            while (cur.moveToNext() && !shadowHasSeq) shadowHasSeq = cur.getString(col) == "seq"
        }
        if (!shadowHasSeq) {
            // This only runs for old shadow tables, so the call is safe to repeat.
            db.execSQL("ALTER TABLE `sync_shadow` ADD COLUMN `seq` INTEGER NOT NULL DEFAULT 0")
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_shadow_old` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `seq` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`tbl`, `rkey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_inflight` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rkey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_rejected` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `kind` TEXT NOT NULL, `detail` TEXT NOT NULL DEFAULT '', `json` TEXT NOT NULL DEFAULT '', `at` INTEGER NOT NULL DEFAULT 0, `seen` INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_file_up` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `tries` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`tbl`, `rkey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_file_state` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `state` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rkey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_file_sent` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, `sig` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rkey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sms_relay` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncId` TEXT NOT NULL UNIQUE, `phone` TEXT NOT NULL, `body` TEXT NOT NULL, `status` TEXT NOT NULL DEFAULT 'PENDING', `senderName` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL DEFAULT 0, `sentAt` INTEGER NOT NULL DEFAULT 0)")
    }

    /** عبارتی که کلید پایدارِ ردیفِ ارجاع‌داده‌شده با `prefix` (NEW/OLD) را می‌سازد. */
    private fun keyExpr(t: String, prefix: String): String = when {
        t in CATALOG_TABLES -> "$prefix.`id`"
        // جدول هشدار (هر نامِ خدمت یک ردیف): `w-` + هگزِ نام.
        t == WARNINGS_TABLE -> "'w-' || lower(hex($prefix.`serviceName`))"
        // جدول اقلام (بدونِ شناسهٔ طبیعی): کلید = syncId سرویس + شناسهٔ خدمت.
        t == ITEMS_TABLE -> "(SELECT `syncId` FROM `service_records` WHERE `id` = $prefix.`serviceRecordId`) || ':' || $prefix.`serviceId`"
        else -> "$prefix.`syncId`"
    }

    /**
     * Tables without syncId are included; keyExpr picks each table's key.
     */
    fun allSyncedTables(): List<String> =
        CATALOG_TABLES + TABLES_WITH_SYNC_ID + ITEMS_TABLE + WARNINGS_TABLE + SMS_RELAY_TABLE

    /**
     * ثبتِ تریگرهای outbox روی همهٔ جداولِ همگام‌شده (idempotent).
     */
    fun installOutboxTriggers(db: SupportSQLiteDatabase) {
        // The triggers write to sync_outbox and read sync_meta, so both tables are created first.
        ensureSyncTables(db)
        for (t in allSyncedTables()) {
            // INSERT and UPDATE both queue UPSERT. DELETE reads OLD because NEW does not exist for
            // a delete.
            for ((op, src, what) in listOf(
                Triple("INSERT", "NEW", "UPSERT"),
                Triple("UPDATE", "NEW", "UPSERT"),
                Triple("DELETE", "OLD", "DELETE")
            )) {
                // A NULL key skips queuing, e.g. an item whose service record is missing, because
                // the concatenation yields NULL.
                val key = keyExpr(t, src)
                // IF NOT EXISTS keeps an existing trigger of the same name, so a changed body only
                // applies after uninstallOutboxTriggers.
                db.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS `sync_out_${op.lowercase()}_$t` AFTER $op ON `$t` " +
                        // تا وقتی `applying` برابر '1' است، تغییرات در outbox ثبت نمی‌شوند.
                        "WHEN (SELECT `v` FROM `sync_meta` WHERE `k` = 'applying') IS NOT '1' " +
                        "AND ($key) IS NOT NULL " +
                        "BEGIN INSERT INTO `sync_outbox`(`tbl`, `rkey`, `op`) " +
                        "VALUES('$t', $key, '$what'); END"
                )
            }
        }
    }

    /**
     * Trigger names must match the sync_out_<op>_<table> pattern used in installOutboxTriggers.
     */
    fun uninstallOutboxTriggers(db: SupportSQLiteDatabase) {
        for (t in allSyncedTables()) {
            for (op in listOf("insert", "update", "delete")) {
                db.execSQL("DROP TRIGGER IF EXISTS `sync_out_${op}_$t`")
            }
        }
    }
}
