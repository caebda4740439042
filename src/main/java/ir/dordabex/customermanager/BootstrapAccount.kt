/*
 * Suspending shortcut forwarding the activity and all four arguments to WorkspaceApi.bootstrap.
 */
package ir.dordabex.customermanager

internal suspend fun WorkspaceLoginActivity.bootstrapAccount(
    key: String, name: String, pin: String, code: String
) = WorkspaceApi.bootstrap(this, key, name, pin, code)
