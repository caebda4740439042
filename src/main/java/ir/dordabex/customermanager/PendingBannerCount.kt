package ir.dordabex.customermanager

/** Number of changes still waiting to upload; reports 0 if it can't be read. */
internal suspend fun WorkspaceLoginActivity.pendingBannerCount(): Int = try {
    // Any exception gives 0, so 0 doesn't prove the queue is empty.
    SyncEngine.pendingCount(this)
} catch (e: Exception) {
    0
}
