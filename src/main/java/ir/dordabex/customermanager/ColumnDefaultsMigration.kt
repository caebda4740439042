/*
 * Adds SQL DEFAULT clauses to NOT NULL columns of existing SQLite tables that lack them. migrate
 * refuses to run while foreign keys are on, enables legacy_alter_table, then passes each table in
 * DEFAULTS to rebuildIfNeeded. That method reads the table's stored CREATE statement and asks
 * withDefaults for a patched copy. When one comes back, it swaps in a rebuilt table, copies the
 * rows and recreates the indexes and triggers.
 */
package ir.dordabex.customermanager

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase

object ColumnDefaultsMigration {

    /**
     * Maps table name to column name to a SQL literal inserted verbatim, so text defaults carry
     * their own single quotes; linkedMapOf keeps the tables in the listed order.
     */
    val DEFAULTS: Map<String, Map<String, String>> = linkedMapOf(
        "customers" to mapOf(
            "syncId" to "''"
        ),
        "vehicles" to mapOf(
            "qrCodeValue" to "''",
            "qrPrinted" to "0",
            "qrVersion" to "1",
            "syncId" to "''",
            "vehicleUid" to "''",
            "yearIsShamsi" to "1"
        ),
        "appointments" to mapOf(
            "depositAmount" to "0",
            "syncId" to "''"
        ),
        "intakes" to mapOf(
            "currentMileage" to "0",
            "deliveredAt" to "0",
            "depositAmount" to "0",
            "discountType" to "'NONE'",
            "discountValue" to "0",
            "invoiceNumber" to "''",
            "invoicePdfPath" to "''",
            "laborCost" to "0",
            "reminderDueDate" to "0",
            "reminderDueMileageKm" to "0",
            "reminderMode" to "'NONE'",
            "reminderMonths" to "0",
            "reminderServiceType" to "''",
            "remindersData" to "''",
            "syncId" to "''",
            "technicianNote" to "''"
        ),
        "service_records" to mapOf(
            "dueMileageKm" to "0",
            "invoiceNumber" to "''",
            "invoicePdfPath" to "''",
            "reminderMode" to "'NONE'",
            "reminderSentAt" to "0",
            "reminderServiceName" to "''",
            "serviceOdometerKm" to "0",
            "snapshotJson" to "''",
            "syncId" to "''"
        ),
        "service_photos" to mapOf(
            "syncId" to "''"
        ),
        "repair_operations" to mapOf(
            "syncId" to "''"
        ),
        "repair_parts" to mapOf(
            "syncId" to "''"
        ),
        "repair_extra_costs" to mapOf(
            "syncId" to "''"
        ),
        "repair_photos" to mapOf(
            "syncId" to "''"
        ),
        "repair_quality_checks" to mapOf(
            "syncId" to "''"
        ),
        "custom_repair_operations" to mapOf(
            "syncId" to "''"
        ),
        "custom_extra_costs" to mapOf(
            "syncId" to "''"
        ),
        "service_reminders" to mapOf(
            "syncId" to "''"
        ),
        "warning_acks" to mapOf(
            "syncId" to "''"
        ),
        "diag_vehicles" to mapOf(
            "sourceRef" to "''",
            "syncId" to "''"
        )
    )

    /**
     * Returns null when nothing matched, which makes rebuildIfNeeded skip the table. Each column
     * is patched at most once, at its first match. Nullable columns, types other than TEXT,
     * INTEGER or REAL, and columns already followed by DEFAULT are left alone. For example,
     * "`qrPrinted` INTEGER NOT NULL" becomes "`qrPrinted` INTEGER NOT NULL DEFAULT 0".
     */
    fun withDefaults(createSql: String, defaults: Map<String, String>): String? {
        var sql = createSql
        var changed = false
        for ((column, value) in defaults) {
            val missingDefault = Regex(
                "((?:`$column`|\"$column\"|\\b$column\\b)\\s+(?:TEXT|INTEGER|REAL)\\s+NOT\\s+NULL)(?!\\s+DEFAULT)",
                RegexOption.IGNORE_CASE
            )
            val m = missingDefault.find(sql) ?: continue
            // m.range.last is inclusive, so +1 splices the clause directly after "NULL".
            sql = sql.substring(0, m.range.last + 1) + " DEFAULT $value" + sql.substring(m.range.last + 1)
            changed = true
        }
        return if (changed) sql else null
    }

    fun migrate(db: SupportSQLiteDatabase) {
        check(db.query("PRAGMA foreign_keys").use { c ->
            if (c.moveToFirst()) c.getInt(0) == 0 else true
        }) {
            "foreign_keys is ON during migration 30->31; refusing to rebuild tables"
        }
        // With legacy_alter_table on, RENAME does not rewrite references to the table in other
        // schema objects; finally turns it off again even if a rebuild throws.
        db.execSQL("PRAGMA legacy_alter_table = ON")
        try {
            for ((table, defaults) in DEFAULTS) {
                rebuildIfNeeded(db, table, defaults)
            }
        } finally {
            db.execSQL("PRAGMA legacy_alter_table = OFF")
        }
    }

    private fun rebuildIfNeeded(db: SupportSQLiteDatabase, table: String, defaults: Map<String, String>) {
        // A table absent from sqlite_master is skipped.
        val createSql = db.query(
            "SELECT sql FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf<Any>(table)
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: return

        val newSql = withDefaults(createSql, defaults) ?: return

        // Read before the rename, because dropping the renamed table also drops its indexes and
        // triggers; their saved SQL names the original table, so replaying it recreates them on
        // the new table. Rows with null sql are excluded.
        val attached = ArrayList<String>()
        db.query(
            "SELECT sql FROM sqlite_master WHERE type IN ('index','trigger') AND tbl_name=? AND sql IS NOT NULL",
            arrayOf<Any>(table)
        ).use { c ->
            while (c.moveToNext()) attached.add(c.getString(0))
        }

        val oldName = "${table}__r5old"
        // Clears a leftover copy so the rename cannot collide.
        db.execSQL("DROP TABLE IF EXISTS `$oldName`")
        db.execSQL("ALTER TABLE `$table` RENAME TO `$oldName`")
        db.execSQL(newSql)
        // SELECT * is positional; it works because the new table differs from the old only by
        // DEFAULT clauses, keeping the same columns in the same order.
        db.execSQL("INSERT INTO `$table` SELECT * FROM `$oldName`")
        db.execSQL("DROP TABLE `$oldName`")
        for (idxSql in attached) {
            db.execSQL(idxSql)
        }
    }
}
