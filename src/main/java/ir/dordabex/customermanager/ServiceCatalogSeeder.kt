/*
 * Builds the default branch and service rows from ServiceCatalog, either as entity lists or as raw
 * SQL inserts. It also moves an existing catalog forward: it reads the current category and
 * service rows, has CatalogUpgradeRules plan a list of ops, and applies them in one transaction. A
 * separate pass links old service records to services by name. The key/value table sync_meta holds
 * the shared state: the catalog_v version, an optional 'applying' marker, and the
 * backfill_links_v1 flag that keeps the link pass to one run.
 */
package ir.dordabex.customermanager

import android.util.Log
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Seeding of the default branch/service catalog from [ServiceCatalog].
 *
 * [upgradeIfNeeded] brings existing databases up to catalog version 2
 * exactly once (guarded by a sync_meta version key), following the
 * rules in [CatalogUpgradeRules].
 */
object ServiceCatalogSeeder {

    /**
     * sortOrder is the branch's 1-based position in ServiceCatalog.branches, so the third branch
     * gets 3; the id is the branch's own id.
     */
    fun defaultCategories(): List<ServiceCategory> =
        ServiceCatalog.branches.mapIndexed { index, branch ->
            ServiceCategory(
                id = branch.id,
                name = branch.name,
                sortOrder = index + 1,
                isActive = true,
                isDefault = true
            )
        }

    /**
     * sortOrder restarts at 1 inside each branch, so the second service of every branch gets 2.
     * The ids and orders match what seedSql writes.
     */
    fun defaultServices(): List<Service> =
        ServiceCatalog.branches.flatMap { branch ->
            branch.services.mapIndexed { index, seed ->
                Service(
                    id = seed.id,
                    categoryId = branch.id,
                    name = seed.name,
                    sortOrder = index + 1,
                    isDefault = true,
                    isActive = true,
                    isPeriodic = seed.periodic
                )
            }
        }

    /**
     * Raw-SQL seed for a database handed in as a plain
     * [SupportSQLiteDatabase].
     */
    fun seedSql(db: SupportSQLiteDatabase) {
        // INSERT OR IGNORE keeps any row that already has the same id, so a repeated seed adds
        // nothing and leaves edited rows as they are. Each category is inserted before its
        // services, so their categoryId already points at an existing row.
        ServiceCatalog.branches.forEachIndexed { catIndex, branch ->
            db.execSQL(
                "INSERT OR IGNORE INTO service_categories(id,name,sortOrder,isActive,isDefault) VALUES(?,?,?,?,?)",
                arrayOf<Any?>(branch.id, branch.name, catIndex + 1, 1, 1)
            )
            // price, durationMinutes, nextServiceMonths and nextServiceKm are left NULL and
            // description is an empty string; the periodic flag is stored as 1 or 0.
            branch.services.forEachIndexed { svcIndex, seed ->
                db.execSQL(
                    """INSERT OR IGNORE INTO services
(id,categoryId,name,sortOrder,isDefault,isActive,isPeriodic,price,durationMinutes,description,nextServiceMonths,nextServiceKm)
VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""",
                    arrayOf<Any?>(
                        seed.id, branch.id, seed.name, svcIndex + 1, 1, 1,
                        if (seed.periodic) 1 else 0, null, null, "", null, null
                    )
                )
            }
        }
    }

    /**
     * Brings an existing catalog to version 2 exactly once, guarded by
     * the catalog_v key in sync_meta.
     *
     * Returns the old -> new service id map computed by
     * [CatalogUpgradeRules.renamedServices]; empty when no upgrade is
     * needed or when it failed. With [localOnly] set, an 'applying'
     * marker is kept in sync_meta while the ops are applied.
     */
    fun upgradeIfNeeded(db: SupportSQLiteDatabase, localOnly: Boolean): Map<String, String> {
        // The table is created first so the version query below cannot fail on a database that has
        // no sync_meta yet.
        ensureMetaTable(db)
        // A missing row or a value that is not numeric gives null, and that null is what
        // needsUpgrade receives as the current version.
        val currentVersion = db.query("SELECT v FROM sync_meta WHERE k = ?", arrayOf("catalog_v"))
            .use { if (it.moveToFirst()) it.getString(0)?.toIntOrNull() else null }
        if (!CatalogUpgradeRules.needsUpgrade(currentVersion, 2)) {
            return emptyMap()
        }

        // A null name is read as "", and isDefault counts as true only when the column holds
        // exactly 1.
        val existingCats = db.query("SELECT id, name, sortOrder, isDefault FROM service_categories")
            .use { c ->
                buildList {
                    while (c.moveToNext()) {
                        add(
                            CatalogUpgradeRules.CategoryRow(
                                c.getString(0), c.getString(1) ?: "", c.getInt(2), c.getInt(3) == 1
                            )
                        )
                    }
                }
            }
        val existingSvcs = db.query("SELECT id, categoryId, name, sortOrder, isDefault FROM services")
            .use { c ->
                buildList {
                    while (c.moveToNext()) {
                        add(
                            CatalogUpgradeRules.ServiceRow(
                                c.getString(0), c.getString(1), c.getString(2) ?: "", c.getInt(3), c.getInt(4) == 1
                            )
                        )
                    }
                }
            }

        // The rename map is computed from the rows read before any op runs, because applying the
        // ops changes those rows.
        val (desiredCats, desiredSvcs) = CatalogUpgradeRules.defaults()
        val ops = CatalogUpgradeRules.plan(existingCats, existingSvcs, desiredCats, desiredSvcs)
        // Old->new ids for the services renamed by the plan.
        val renames = CatalogUpgradeRules.renamedServices(existingSvcs, ops)
        // The marker, the ops and the version stamp commit together. If any step throws,
        // setTransactionSuccessful is never reached, endTransaction rolls everything back,
        // catalog_v stays unset and the rename map is dropped.
        return try {
            db.beginTransaction()
            try {
                if (localOnly) {
                    // This marker is inserted and then deleted inside the same transaction, so it
                    // never survives a commit; other code can only see it while the ops are
                    // running.
                    db.execSQL("INSERT OR REPLACE INTO sync_meta(k, v) VALUES('applying', '1')")
                }
                ops.forEach { applyOp(db, it) }
                if (localOnly) {
                    db.execSQL("DELETE FROM sync_meta WHERE k = 'applying'")
                }
                // The version is stamped last, so a commit records version 2 only together with
                // all the applied ops.
                db.execSQL(
                    "INSERT OR REPLACE INTO sync_meta(k, v) VALUES(?, ?)",
                    arrayOf("catalog_v", "2")
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            renames
        } catch (e: Exception) {
            // A failed upgrade is logged and rolled back; the next open
            // retries it.
            Log.w("ServiceCatalog", "catalog upgrade failed; will retry next open", e)
            // The catch also covers a failure in beginTransaction itself.
            emptyMap()
        }
    }

    /** Executes one plan entry against the database. */
    private fun applyOp(db: SupportSQLiteDatabase, op: CatalogUpgradeRules.Op) {
        // Op kinds not listed here reach else and do nothing. RetireCustom only matches rows with
        // isDefault = 0 and UpdateService only rows with isDefault = 1, so a row of the other kind
        // stays unchanged.
        when (op) {
            is CatalogUpgradeRules.Op.InsertCategory ->
                db.execSQL(
                    "INSERT OR IGNORE INTO service_categories(id,name,sortOrder,isActive,isDefault) VALUES(?,?,?,1,1)",
                    arrayOf<Any?>(op.c.id, op.c.name, op.c.sortOrder)
                )
            is CatalogUpgradeRules.Op.UpdateCategory ->
                db.execSQL(
                    "UPDATE service_categories SET sortOrder = ? WHERE id = ?",
                    arrayOf<Any?>(op.sortOrder, op.id)
                )
            is CatalogUpgradeRules.Op.RetireCustom ->
                db.execSQL(
                    "UPDATE services SET name = ?, isActive = 0 WHERE id = ? AND isDefault = 0",
                    arrayOf<Any?>(op.newName, op.id)
                )
            is CatalogUpgradeRules.Op.UpdateService ->
                db.execSQL(
                    "UPDATE services SET categoryId = ?, name = ?, sortOrder = ? WHERE id = ? AND isDefault = 1",
                    arrayOf<Any?>(op.categoryId, op.name, op.sortOrder, op.id)
                )
            is CatalogUpgradeRules.Op.InsertService ->
                db.execSQL(
                    """INSERT OR IGNORE INTO services
(id,categoryId,name,sortOrder,isDefault,isActive,isPeriodic,price,durationMinutes,description,nextServiceMonths,nextServiceKm)
VALUES(?,?,?,?,1,1,?,NULL,NULL,'',NULL,NULL)""",
                    arrayOf<Any?>(
                        op.s.id, op.s.categoryId, op.s.name, op.s.sortOrder,
                        if (op.s.periodic) 1 else 0
                    )
                )
            else -> {}
        }
    }

    /**
     * Forgets the applied catalog version so [upgradeIfNeeded] runs
     * again.
     */
    fun forgetVersion(db: SupportSQLiteDatabase) {
        ensureMetaTable(db)
        // With the key gone, the next upgradeIfNeeded reads a null version.
        db.execSQL("DELETE FROM sync_meta WHERE k = ?", arrayOf("catalog_v"))
    }

    private fun ensureMetaTable(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_meta` (`k` TEXT PRIMARY KEY NOT NULL, `v` TEXT NOT NULL)")
    }

    /**
     * Runs [backfillHistoricalLinks] exactly once, guarded by the
     * `backfill_links_v1` key in `sync_meta`.
     */
    fun backfillHistoricalLinksOnce(db: SupportSQLiteDatabase) {
        // Only the presence of the key is checked; its value is ignored.
        val already = db.query("SELECT 1 FROM sync_meta WHERE k = 'backfill_links_v1'")
            .use { it.moveToFirst() }
        if (already) return
        // The backfill and the flag are not in one transaction, so if the backfill throws, no flag
        // is written and the next call runs the whole backfill again.
        backfillHistoricalLinks(db)
        db.execSQL("INSERT OR REPLACE INTO sync_meta(k, v) VALUES('backfill_links_v1', '1')")
    }

    /**
     * Links each service_record's separated `serviceType` names to the
     * services of the same name via `service_record_items` (unguarded);
     * see [backfillHistoricalLinksOnce].
     */
    fun backfillHistoricalLinks(db: SupportSQLiteDatabase) {
        db.query("SELECT id, serviceType FROM service_records").use { c ->
            while (c.moveToNext()) {
                val recId = c.getLong(0)
                // Records with a null serviceType are skipped.
                val raw = c.getString(1) ?: continue
                // The text is split on "، " and then trimmed, blanks are dropped and duplicates
                // removed, so "A، B، A" gives [A, B].
                val names = raw.split("، ").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                for (name in names) {
                    // The inner join skips services whose category row is missing. LIMIT 1 without
                    // ORDER BY takes a single match when several services share a name, and the
                    // query does not say which one.
                    db.query(
                        "SELECT s.id,c.id,c.name FROM services s " +
                        "INNER JOIN service_categories c ON c.id=s.categoryId " +
                        "WHERE s.name=? LIMIT 1",
                        arrayOf(name)
                    ).use { m ->
                        if (m.moveToFirst()) {
                            // The item keeps the name as it appears in the record, plus the
                            // category id and name current at backfill time.
                            db.execSQL(
                                """INSERT OR IGNORE INTO service_record_items
(serviceRecordId,serviceId,serviceNameSnapshot,categoryIdSnapshot,categoryNameSnapshot)
VALUES(?,?,?,?,?)""",
                                arrayOf<Any?>(recId, m.getString(0), name, m.getString(1), m.getString(2))
                            )
                        }
                        // no match → no item
                    }
                }
            }
        }
    }
}
