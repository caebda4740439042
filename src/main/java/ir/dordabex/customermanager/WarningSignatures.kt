/*
 * Stores one PNG signature image per acknowledgement id in a private folder under the app's files
 * directory, naming each file from its id so every method finds the same file. save writes the
 * image and queues it for sync only when a non-empty file results. file and toBase64 treat a
 * missing or empty file as absent. A backup restore either writes straight into the live folder or
 * fills a fresh staging folder through restoreInto, which commitStaging then hands to
 * BackupFiles.swapDirectory.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.File
import java.io.FileOutputStream

// فایل‌های امضای هشدار
// فقط پوشه‌ی خود را لمس می‌کند
object WarningSignatures {

    private const val DIR = "warning_signatures"

    /**
     * Creates the folder on demand so callers can write without checking first.
     */
    private fun dir(context: Context): File {
        val d = File(context.filesDir, DIR)
        if (!d.exists()) d.mkdirs()
        return d
    }

    /**
     * For example, id 42 maps to "ack_42.png".
     */
    private fun nameFor(ackId: Long) = "ack_$ackId.png"

    // ذخیره روی دیسک و در صورت موفقیت، قرار دادن در صف همگام‌سازی
    fun save(context: Context, ackId: Long, bitmap: Bitmap): Boolean {
        return try {
            val file = File(dir(context), nameFor(ackId))
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // Success means a non-empty file exists, so a zero-byte result is not queued; any
            // exception returns false with nothing queued.
            val saved = file.exists() && file.length() > 0L
            if (saved) SyncPhotos.queueSignature(context, ackId)
            saved
        } catch (e: Exception) {
            false
        }
    }

    fun file(context: Context, ackId: Long): File? {
        val file = File(dir(context), nameFor(ackId))
        return if (file.exists() && file.length() > 0L) file else null
    }

    fun toBase64(context: Context, ackId: Long): String? {
        return try {
            val f = file(context, ackId) ?: return null
            Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    fun restore(context: Context, ackId: Long, base64: String): Boolean {
        return try {
            val file = File(dir(context), nameFor(ackId))
            file.writeBytes(Base64.decode(base64, Base64.NO_WRAP))
            true
        } catch (e: Exception) {
            false
        }
    }

    fun stagingDir(context: Context): File {
        // Each call wipes any leftover staging folder, so call it once before all restoreInto
        // calls of one restore, never between them.
        val d = File(context.filesDir, "${DIR}.restore")
        d.deleteRecursively()
        d.mkdirs()
        return d
    }

    fun restoreInto(staging: File, ackId: Long, base64: String): Boolean {
        return try {
            val file = File(staging, nameFor(ackId))
            file.writeBytes(Base64.decode(base64, Base64.NO_WRAP))
            true
        } catch (e: Exception) {
            false
        }
    }

    fun commitStaging(context: Context, staging: File) {
        BackupFiles.swapDirectory(File(context.filesDir, DIR), staging)
    }

    fun deleteAll(context: Context) {
        try {
            // Only the folder's direct entries are deleted; a null listing deletes nothing.
            dir(context).listFiles()?.forEach { it.delete() }
        } catch (e: Exception) {
            // no-op
        }
    }
}
