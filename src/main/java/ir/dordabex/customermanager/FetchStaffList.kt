/*
 * Suspending shortcut returning WorkspaceApi.staffList's result for the given key.
 */
package ir.dordabex.customermanager

internal suspend fun WorkspaceLoginActivity.fetchStaffList(key: String) =
    WorkspaceApi.staffList(this, key)
