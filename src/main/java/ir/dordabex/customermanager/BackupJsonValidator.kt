package ir.dordabex.customermanager

import java.io.File

// Validator for the atomically written backup JSON file.
internal class BackupJsonValidator : (File) -> Boolean {
    /**
     * Holds no state, so any instance behaves the same.
     */
    override fun invoke(file: File): Boolean = BackupFiles.isValidBackupJsonFile(file)
}
