package ir.dordabex.customermanager

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Any failure, including an incomplete copy, deletes the destination document and rethrows.
 */
internal suspend fun exportBackupZipToUri(context: Context, uri: Uri): BackupCopyRules.Verdict {
        // The ZIP is built and validated in a cache file first, then copied
        // to the destination.
        val temp = File(context.cacheDir, "export_backup.zip")
        try {
            BackupFiles.writeAtomically(temp, { BackupFiles.isValidBackupZip(it, "backup.json") }) { tmp ->
                FileOutputStream(tmp).use { BackupHelper.writeZip(context, it) }
            }
            // Size of the zip that passed validation, compared below with the destination.
            val expected = temp.length()
            context.contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(temp).use { inp -> inp.copyTo(out, bufferSize = 64 * 1024) }
                out.flush()
            } ?: throw FileNotFoundException("openOutputStream failed")

            // Compare the written size with what the destination reports; the
            // read-back count is only computed when needed.
            val verdict = BackupCopyRules.verdict(expected, BackupHelper.destinationSize(context, uri)) {
                BackupHelper.countByReadBack(context, uri)
            }
            if (verdict == BackupCopyRules.Verdict.INCOMPLETE) {
                throw IOException("backup copy incomplete")
            }
            return verdict
        } catch (t: Throwable) {
            // Delete errors are ignored so the original throwable, cancellation included,
            // propagates.
            try { DocumentsContract.deleteDocument(context.contentResolver, uri) } catch (_: Exception) {}
            throw t
        } finally {
            // The cache zip is removed whether the export succeeded or not.
            temp.delete()
        }
    }
