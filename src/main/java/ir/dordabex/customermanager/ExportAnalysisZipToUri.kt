/*
 * Builds a ZIP holding analysis.json and a README, checks it in a cache file, copies it to the
 * document at the Uri, and then compares the destination's size with the cache file. The payload
 * is the backup JSON built with FileMode.NONE, passed through AnalysisExportRules together with
 * the limited flag and the README text. On any failure the destination document is deleted and the
 * error is rethrown.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

internal suspend fun exportAnalysisZipToUri(context: Context, limited: Boolean, uri: Uri): BackupCopyRules.Verdict {
        // A fixed name in the cache directory; the finally block deletes this file whether the
        // export succeeds or fails.
        val temp = File(context.cacheDir, "export_analysis.zip")
        try {
            // The zip carries the analysis JSON together with a guide README.
            val readmeText = BackupAiGuide.text(true)
            val payload = AnalysisExportRules.build(
                BackupHelper.buildBackupJson(context, BackupHelper.FileMode.NONE, null),
                limited,
                readmeText,
            )
            // writeAtomically is given a validator that calls isValidBackupZip with the entry name
            // analysis.json.
            BackupFiles.writeAtomically(temp, { BackupFiles.isValidBackupZip(it, "analysis.json") }) { tmp ->
                ZipOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { zip ->
                    zip.putNextEntry(ZipEntry("analysis.json"))
                    zip.write(payload.toString().toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                    zip.putNextEntry(ZipEntry("README_AI_FA.md"))
                    zip.write(readmeText.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                }
            }
            // The cache file's byte length is the size the destination copy is checked against.
            val expected = temp.length()
            context.contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(temp).use { inp -> inp.copyTo(out, bufferSize = 64 * 1024) }
                out.flush()
            } ?: throw FileNotFoundException("openOutputStream failed")

            // An incomplete copy throws, which deletes the destination document.
            val verdict = BackupCopyRules.verdict(expected, BackupHelper.destinationSize(context, uri)) {
                // Passed as a lambda, so the read-back runs only if verdict invokes it.
                BackupHelper.countByReadBack(context, uri)
            }
            if (verdict == BackupCopyRules.Verdict.INCOMPLETE) {
                throw IOException("analysis copy incomplete")
            }
            return verdict
        } catch (t: Throwable) {
            // A failed delete is ignored so that the caller receives the original error rather
            // than the cleanup error.
            try { DocumentsContract.deleteDocument(context.contentResolver, uri) } catch (_: Exception) {}
            throw t
        } finally {
            temp.delete()
        }
    }
