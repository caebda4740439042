package ir.dordabex.customermanager

/** Writes a safety backup, then wipes the local business data. */
internal suspend fun backupAndWipe(activity: WorkspaceLoginActivity) {
    BackupSafety.writeSafetyBackup(activity)
    // Runs only after the backup returns; a failed backup skips the wipe.
    SyncEngine.wipeLocalBusinessData(activity)
}
