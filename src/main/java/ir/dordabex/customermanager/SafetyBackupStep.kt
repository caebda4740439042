package ir.dordabex.customermanager

/** Writes a safety backup before the reset. */
internal suspend fun backupBeforeReset(activity: WorkspaceLoginActivity) {
    // An exception from the backup propagates to the caller before any reset runs.
    BackupSafety.writeSafetyBackup(activity)
}
