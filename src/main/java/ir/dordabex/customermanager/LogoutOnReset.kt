/*
 * Logs the token out through WorkspaceApi, discarding any Exception the call throws.
 */
package ir.dordabex.customermanager

internal suspend fun WorkspaceLoginActivity.logoutOnReset(token: String) {
    try {
        WorkspaceApi.logout(this, token)
    } catch (e: Exception) {
    }
}
