package ir.dordabex.customermanager

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Detects a "database downgrade" situation: the on-disk DB schema version is
 * newer than [APP_DB_VERSION].
 *
 * We peek the file's version via a raw `SQLiteDatabase` open with
 * `openFlags = OPEN_READONLY` so this check itself never creates, migrates,
 * or modifies a DB. The result is cached for the process lifetime.
 *
 * A fresh install (no DB file on disk) reads as `false`, so this never
 * blocks a first run.
 */
object DatabaseVersionGuard {

    @Volatile
    private var cachedResult: Boolean? = null

    fun isDowngrade(context: Context): Boolean {
        // After the first call the result stays fixed for the process. Concurrent first calls may
        // each read the file.
        cachedResult?.let { return it }
        // A DB under any other name reads as a fresh install.
        val dbFile = context.applicationContext.getDatabasePath("customer_database")
        val result = if (!dbFile.exists()) {
            false
        } else {
            try {
                // use closes the handle even when reading the version throws.
                SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.version > APP_DB_VERSION
                }
            } catch (e: Exception) {
                // Unreadable / corrupt file: treat as not-a-downgrade rather than
                // blocking the app.
                false
            }
        }
        cachedResult = result
        return result
    }
}
