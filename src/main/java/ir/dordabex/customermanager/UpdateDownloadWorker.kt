/*
 * Downloads an update APK described by the worker's input data, streaming it into a ".part" file
 * inside the updates directory while computing a SHA-256 digest. Once the byte count and hash
 * match the manifest, the file is renamed to its final name, an automatic backup is attempted
 * unless isDowngrade reports a downgrade, and the verified file goes to onDownloadVerified.
 * Progress is published both as work progress and as a foreground notification. Cancellation wipes
 * the updates directory and rethrows; every other exception is turned into a FailureKind by
 * classify.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import ir.dordabex.customermanager.BackupSafety.writeAutoBackup
import ir.dordabex.customermanager.DatabaseVersionGuard.isDowngrade
import ir.dordabex.customermanager.UpdateManager.onDownloadVerified
import ir.dordabex.customermanager.UpdateManager.updatesDir
import ir.dordabex.customermanager.UpdateRules.FailureKind
import ir.dordabex.customermanager.UpdateRules.StorageException
import ir.dordabex.customermanager.UpdateRules.classify
import ir.dordabex.customermanager.UpdateRules.hasRoomFor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UpdateDownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Shows the failure notification and returns a failure result whose output holds the kind's
     * name under "kind", so observers of the work can read the reason.
     */
    private fun fail(kind: FailureKind): Result {
        applicationContext.let { UpdateNotifier.failed(it, kind) }
        return Result.failure(workDataOf("kind" to kind.name))
    }

    /**
     * The fixed id 5100 means each call replaces the same notification. The constructor that takes
     * a service type is used only from Q upward.
     */
    fun foreground(version: String, percent: Int): ForegroundInfo {
        val notification = UpdateNotifier.downloadNotification(applicationContext, version, percent)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(5100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(5100, notification)
        }
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        // The third argument and the list are not part of the input data, so 0 and an empty list
        // are passed.
        val manifest = UpdateLogic.Manifest(
            inputData.getInt("version_code", 0),
            inputData.getString("version_name").orEmpty(),
            0,
            inputData.getString("apk_file").orEmpty(),
            inputData.getString("sha256").orEmpty(),
            inputData.getLong("size_bytes", 0L),
            emptyList()
        )
        val url = inputData.getString("url").orEmpty()
        // A null result from validate, or a missing URL, ends the work as an integrity failure
        // before any network or file work.
        if (UpdateLogic.validate(manifest) == null || url.isEmpty()) {
            return fail(FailureKind.INTEGRITY)
        }
        // Foreground promotion is best-effort.
        try {
            setForeground(foreground(manifest.versionName, 0))
        } catch (e: Exception) {
        }

        val dir = updatesDir(context)
        // The space check runs before the directory is cleared, so a failure here leaves earlier
        // downloads in place.
        if (!hasRoomFor(dir.usableSpace, manifest.sizeBytes)) {
            return fail(FailureKind.STORAGE_FULL)
        }
        val deliverable = File(dir, manifest.apkFile)
        val partial = File(dir, manifest.apkFile + ".part")
        try {
            withContext(Dispatchers.IO) {
                dir.listFiles()?.forEach { it.delete() }   // clear earlier downloads before writing
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.setRequestProperty("X-App-Version", ServerHttp.appVersion())
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // A non-2xx status becomes an exception that the generic handler below passes to
                // classify.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("HTTP ${connection.responseCode}")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                var lastPercent = -1
                connection.inputStream.use { input ->
                    FileOutputStream(partial).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()   // honour cancellation between chunks
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Only a failed write counts as a storage failure.
                            try { output.write(buffer, 0, read) } catch (e: IOException) { throw StorageException(e) }
                            digest.update(buffer, 0, read)
                            total += read
                            // For example, 1,000,000 bytes read of a declared 2,000,000 gives 50.
                            // The cap holds the value at 100 if the server sends more bytes than
                            // declared.
                            val percent = ((total * 100) / manifest.sizeBytes).toInt().coerceIn(0, 100)
                            // Progress is sent only when the whole percent changes. The
                            // notification refreshes only when the value lands exactly on a
                            // multiple of 5, so a chunk that jumps past one skips that refresh.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                setProgress(workDataOf("percent" to percent))
                                if (percent % 5 == 0) {
                                    try {
                                        setForeground(foreground(manifest.versionName, percent))
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                        }
                    }
                }
                // Both the length and the hash must match. On a mismatch the partial file is
                // removed and the "INTEGRITY" exception reaches classify.
                if (total != manifest.sizeBytes ||
                    !UpdateLogic.sha256Matches(manifest.sha256, UpdateLogic.hex(digest.digest()))
                ) {
                    partial.delete()
                    throw IllegalStateException("INTEGRITY")
                }
                // The final name is given only after verification, so a file with that name always
                // passed the size and hash check.
                if (!partial.renameTo(deliverable)) throw StorageException(IOException("rename"))
            }

            // Automatic backup of the current build is best-effort:
            // a failed backup must not block the update.
            if (!isDowngrade(context)) {
                // A failed backup is swallowed so that it cannot block the update.
                try {
                    withContext(Dispatchers.IO) { writeAutoBackup(context) }
                } catch (e: Exception) {
                }
            }
            onDownloadVerified(context, manifest, deliverable)
            UpdateNotifier.ready(context, manifest.versionName)
            return Result.success()
        } catch (e: CancellationException) {
            // NonCancellable keeps the suspending cleanup running during cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                // Cancellation clears the whole directory, while other failures delete only the
                // partial file. Rethrowing lets the coroutine machinery treat the work as
                // cancelled.
                dir.listFiles()?.forEach { it.delete() }
            }
            throw e
        } catch (e: Exception) {
            withContext(NonCancellable + Dispatchers.IO) { partial.delete() }
            return fail(classify(e))
        }
    }
}
