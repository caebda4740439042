/*
 * Suspending shortcut returning BackupSafety.purgeLocalCopies called with this activity.
 */
package ir.dordabex.customermanager

internal suspend fun WorkspaceLoginActivity.purgeLocalBackups() =
    BackupSafety.purgeLocalCopies(this)
