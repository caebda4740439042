package ir.dordabex.customermanager

import java.io.File

// Validator for the atomically written backup JSON file.
internal class BackupHelperExportToFile2 : (File) -> Boolean {
    /**
     * Holds no state, so any instance behaves the same.
     */
    override fun invoke(file: File): Boolean = BackupFiles.isValidBackupJsonFile(file)
}
