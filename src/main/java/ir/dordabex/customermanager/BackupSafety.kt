/*
 * Keeps rotating backups of the app's data: a JSON snapshot in app storage and, outside the group
 * plan, copies in a user-chosen document tree and public copies. writeAutoBackup runs under one
 * Mutex. It returns early for the limited group mode or an empty customers table. Otherwise it
 * exports a snapshot, prunes older ones with filesToKeep, mirrors the snapshot to the chosen
 * folder, and at most once per seven days writes a full ZIP whose time is stored in shared
 * preferences. writeSafetyBackup writes a validated pre_restore snapshot and keeps the newest
 * three. baseDir picks the storage root from the plan on each call.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object BackupSafety {
    private const val AUTO_DIR = "auto_backups"
    private const val SAFETY_DIR = "safety_backups"
    private const val KEEP_LATEST = 3
    private const val KEEP_DAYS = 7
    private const val KEEP_SAFETY = 3
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    private val writeLock = Mutex()

    /**
     * Keeps the three newest names plus the newest name of each local calendar day from today back
     * six days. Names are kept in a set, so a file can be kept for both reasons. Empty input gives
     * an empty set. Example: with now on a Wednesday at 15:00, the cutoff is midnight of the
     * previous Thursday.
     */
    fun filesToKeep(files: List<Pair<String, Long>>, now: Long): Set<String> {
        val sorted = files.sortedByDescending { it.second }
        val latest = sorted.take(KEEP_LATEST).map { it.first }.toMutableSet()
        // With KEEP_DAYS = 7, the cutoff subtracts 6 × DAY_MILLIS from today's midnight, so today
        // plus six earlier days fall in the window.
        val cutoff = startOfDay(now) - ((KEEP_DAYS - 1) * DAY_MILLIS)
        val withinWindow = sorted.filter { (_, modifiedAt) -> modifiedAt >= cutoff }
        withinWindow
            .groupBy { (_, modifiedAt) -> startOfDay(modifiedAt) }
            .forEach { (_, grouped) ->
                latest += grouped.maxBy { it.second }.first
            }
        return latest
    }

    suspend fun writeSafetyBackup(context: Context) {
        val directory = File(baseDir(context), SAFETY_DIR)
        // Throws IllegalStateException when the folder neither exists nor can be created, before
        // anything is exported.
        check(directory.exists() || directory.mkdirs()) { "safety backup directory unavailable" }
        val final = File(directory, "pre_restore_${System.currentTimeMillis()}.json")
        BackupHelper.exportToFile(context, final)
        // A snapshot that fails validation is removed before the throw, so it is never one of the
        // three kept below.
        if (!BackupFiles.isValidBackupJsonFile(final)) {
            final.delete()
            throw IllegalStateException("safety backup not written")
        }
        // Retention counts every .json file here by modification time, the new snapshot included.
        // A null listing skips pruning.
        directory.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(KEEP_SAFETY)
            ?.forEach { it.delete() }
    }

    private fun isGroup(context: Context) = RoleGuard.isGroupPlan(context)

    suspend fun writeAutoBackup(context: Context) {
        // Holding the lock means export, pruning and the weekly ZIP check of two calls cannot
        // interleave.
        writeLock.withLock {
            // فقط حالت محدود گروهی اسنپشات ندارد (RoleGuard::isLimited).
            if (isGroup(context) && RoleGuard.isLimited(context)) return
            // بانک خالی اسنپشات خروجی نمی‌گیرد؛ کپی قبلی مرجع بازیابی می‌ماند.
            if (currentCustomerCount(context) == 0) return
            val group = isGroup(context)
            // در حالت گروهی کپی‌های خوانا بیرون از حافظه خصوصی نمی‌مانند.
            if (group) purgeReadableCopies(context)
            val directory = File(baseDir(context), AUTO_DIR)
            if (!directory.exists()) directory.mkdirs()
            val now = System.currentTimeMillis()
            val final = File(directory, "auto_backup_$now.json")
            BackupHelper.exportToFile(context, final)
            // Local success is recorded before pruning and the folder copy, so a later folder
            // failure does not undo it.
            AutoBackupStatus.recordLocal(context, now)
            val files = directory.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.toList()
                ?: emptyList()
            // The new snapshot carries the newest time, so it is always within the three latest
            // and survives pruning.
            val keep = filesToKeep(files.map { it.name to it.lastModified() }, now)
            files.filter { it.name !in keep }.forEach { it.delete() }
            if (!group) {
                copyToChosenFolder(context, final, now)
                PublicBackupCopy.save(context, final, "GarageOS_latest_backup.json", "application/json")
            }
            // هر ۷ روز یک بکاپ کامل ZIP؛ خطای آن بکاپ خودکار را متوقف نمی‌کند.
            val preferences = context.getSharedPreferences("backup_safety", Context.MODE_PRIVATE)
            // The default of 0 makes the first run write a ZIP. The gap must be strictly more than
            // seven days.
            if (now - preferences.getLong("weekly_full_at", 0L) > 7 * DAY_MILLIS) {
                try {
                    val zip = File(directory, "weekly_full_$now.zip")
                    BackupHelper.exportZipToFile(context, zip)
                    // Older weekly ZIPs are deleted only after the new export returned, because an
                    // exception jumps past this line.
                    directory.listFiles { f -> f.name.startsWith("weekly_full_") && f.name != zip.name }
                        ?.forEach { it.delete() }
                    if (!group) {
                        PublicBackupCopy.save(
                            context, zip, "GarageOS_weekly_full_backup.zip", "application/zip"
                        )
                    }
                    // The time is saved only on success, so a failed ZIP is tried again on the
                    // next call.
                    preferences.edit().putLong("weekly_full_at", now).apply()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Mirrors the snapshot into the document tree and records one outcome: NO_FOLDER, NO_ACCESS or
     * WRITE_FAILED on failure, or success with now.
     */
    private fun copyToChosenFolder(context: Context, source: File, now: Long) {
        val uri = WorkshopPrefs.getBackupFolderUri(context)
        if (uri == null) {
            AutoBackupStatus.recordFolderFailure(context, "NO_FOLDER")
            return
        }

        // Pairs each name with the time from AutoBackupPolicy.effectiveTime, so these copies are
        // ranked by that time and not only by lastModified.
        fun timed(files: List<DocumentFile>): List<Pair<String, Long>> = files.map {
            it.name!! to AutoBackupPolicy.effectiveTime(it.name!!, it.lastModified())
        }

        try {
            val dir = DocumentFile.fromTreeUri(context, Uri.parse(uri))
            if (dir == null || !dir.exists() || !dir.canWrite()) {
                AutoBackupStatus.recordFolderFailure(context, "NO_ACCESS")
                return
            }
            writeCopy(context, dir, source, AutoBackupPolicy.exitName(now))
            val weekly = dir.listFiles().filter { it.isFile && it.name != null }
                .filter { AutoBackupPolicy.isWeekly(it.name!!) }
            // With no weekly copies the maximum is null, and that null is passed to isWeeklyDue.
            if (AutoBackupPolicy.isWeeklyDue(timed(weekly).maxOfOrNull { it.second }, now)) {
                writeCopy(context, dir, source, AutoBackupPolicy.weeklyName(now))
            }
            // The folder is listed again so the copies just written are part of pruning.
            val all = dir.listFiles().filter { it.isFile && it.name != null }
            val exitCopies = all.filter { AutoBackupPolicy.isExit(it.name!!) }
            val keep = filesToKeep(timed(exitCopies), now)
            exitCopies.filterNot { it.name in keep }.forEach { it.delete() }
            val weeklyFiles = all.filter { AutoBackupPolicy.isWeekly(it.name!!) }
            val weeklyKeep = AutoBackupPolicy.weeklyToKeep(timed(weeklyFiles))
            weeklyFiles.filterNot { it.name in weeklyKeep }.forEach { it.delete() }
            AutoBackupStatus.recordFolderSuccess(context, now)
        } catch (error: Exception) {
            AutoBackupStatus.recordFolderFailure(context, "WRITE_FAILED")
        }
    }

    /** حذف کپی‌های عمومی و پوشه‌های بکاپ حافظه خارجی. */
    private fun purgeReadableCopies(context: Context) {
        PublicBackupCopy.deleteAll(context)
        // Only the external folders are removed here; purgeLocalCopies also removes the internal
        // group_backups folder.
        val externalRoot = context.getExternalFilesDir(null)
        if (externalRoot != null) {
            File(externalRoot, AUTO_DIR).deleteRecursively()
            File(externalRoot, SAFETY_DIR).deleteRecursively()
        }
    }

    fun purgeLocalCopies(context: Context) {
        purgeReadableCopies(context)
        File(context.filesDir, "group_backups").deleteRecursively()
    }

    private fun currentCustomerCount(context: Context): Int {
        // Counts rows with raw SQL through the database's open helper and gives 0 when the cursor
        // has no row.
        return AppDatabase.getInstance(context).openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM customers").use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
    }

    @Throws(IOException::class)
    private fun writeCopy(
        context: Context,
        dir: DocumentFile,
        source: File,
        fileName: String
    ) {
        // A null from createFile becomes an IllegalStateException through error.
        val destination = dir.createFile("application/json", fileName)
            ?: error("createFile failed")
        // Any failure while copying deletes the partial destination before the error is thrown
        // again.
        val complete = try {
            val output = context.contentResolver.openOutputStream(destination.uri)
                ?: error("openOutputStream failed")
            output.use { out -> FileInputStream(source).use { input -> input.copyTo(out) } }
            // کپی ناقص نگه داشته نمی‌شود.
            destination.length() == source.length()
        } catch (error: Throwable) {
            destination.delete()
            throw error
        }
        // When the lengths differ, the short copy is deleted and check throws "incomplete copy".
        if (!complete) destination.delete()
        check(complete) { "incomplete copy" }
    }

    /**
     * Group plan uses internal filesDir/group_backups. Otherwise it uses the external files dir,
     * falling back to filesDir when that is null.
     */
    private fun baseDir(context: Context): File =
        if (isGroup(context)) File(context.filesDir, "group_backups")
        else context.getExternalFilesDir(null) ?: context.filesDir

    /**
     * Truncates to local midnight in the default time zone. Example: 14:30 on a given day becomes
     * 00:00 of that day.
     */
    private fun startOfDay(timestamp: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
}
