/*
 * Copies a backup file into a shared Documents subfolder through MediaStore on Android 10 and
 * later. It rewrites an entry with the same name instead of adding a duplicate, and on request it
 * removes every entry in that folder. On earlier versions, or when any exception is thrown,
 * nothing is done.
 */
package ir.dordabex.customermanager

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import java.io.File

/**
 * نسخهٔ عمومی پشتیبان زیر Documents/GarageOS/ که از طریق MediaStore نگه داشته می‌شود.
 */
object PublicBackupCopy {

    /**
     * This exact value is written as RELATIVE_PATH on insert and matched in both queries, so
     * lookups find entries that save created.
     */
    private const val RELATIVE = "Documents/GarageOS/"

    fun save(context: Context, source: File, displayName: String, mime: String) {
        // RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY need API 29, and a missing source exits before
        // any entry is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !source.exists()) return
        try {
            val resolver = context.contentResolver
            val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // Looks for an entry with the same path and display name; the first match's _ID is
            // turned into its content URI.
            val existing = resolver.query(
                collection,
                arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns.RELATIVE_PATH} = ? AND ${MediaStore.Files.FileColumns.DISPLAY_NAME} = ?",
                arrayOf(RELATIVE, displayName),
                null,
            )?.use { c ->
                if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null
            }
            // A new entry is inserted only when none exists, and a null insert result ends the
            // save.
            val uri = existing ?: resolver.insert(collection, ContentValues().apply {
                put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName)
                put(MediaStore.Files.FileColumns.MIME_TYPE, mime)
                put(MediaStore.Files.FileColumns.RELATIVE_PATH, RELATIVE)
            }) ?: return
            // Mode "wt" truncates the old content, so a shorter backup leaves no trailing bytes
            // from the previous copy.
            resolver.openOutputStream(uri, "wt")?.use { out ->
                source.inputStream().use { it.copyTo(out) }
            }
        } catch (e: Exception) { }
    }

    /**
     * همهٔ نسخه‌های عمومی زیر Documents/GarageOS/ را پاک می‌کند.
     */
    fun deleteAll(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // Removes every row whose path equals RELATIVE, whatever its display name or type.
            context.contentResolver.delete(
                collection,
                "${MediaStore.Files.FileColumns.RELATIVE_PATH} = ?",
                arrayOf(RELATIVE),
            )
        } catch (e: Exception) { }
    }
}
