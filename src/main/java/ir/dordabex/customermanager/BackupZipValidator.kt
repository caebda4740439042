package ir.dordabex.customermanager

import java.io.File

// Validator for the atomically written backup ZIP file.
internal object BackupZipValidator : (File) -> Boolean {
    /**
     * Stateless object, so one shared instance serves every export.
     */
    override fun invoke(file: File): Boolean = BackupFiles.isValidBackupZip(file, "backup.json")
}
