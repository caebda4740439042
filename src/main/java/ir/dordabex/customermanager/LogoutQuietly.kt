package ir.dordabex.customermanager

/** Best-effort cloud logout; failures are ignored. */
internal suspend fun WorkspaceLoginActivity.logoutQuietly(token: String) {
    // Every exception is swallowed, so callers can't tell whether logout succeeded.
    try { WorkspaceApi.logout(this, token) } catch (e: Exception) {}
}
