/*
 * Suspending shortcut passing the activity, role and reset flag to SyncEngine.enable.
 */
package ir.dordabex.customermanager

internal suspend fun WorkspaceLoginActivity.enableSyncRole(role: String, resetNow: Boolean) =
    SyncEngine.enable(this, role, resetNow)
