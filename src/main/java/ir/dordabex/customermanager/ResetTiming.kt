package ir.dordabex.customermanager

import android.content.Context

/**
 * Resolve a pending reset. Returns the first value of AccountContext.resetTiming; when the
 * second value is set, the reset is marked pending and, if the queued work lacks finance
 * data for the last member role, finance is marked incomplete.
 */
internal suspend fun resetNow(
    pending: Boolean,
    legacyConfirmed: Boolean,
    ctx: Context,
): Boolean {
    val (resolved, confirmNow) = AccountContext.resetTiming(
        pending, legacyConfirmed,
        SyncPrefs.isEnabled(ctx), SyncEngine.pendingCount(ctx),
    )
    // Prefs change only when resetTiming asks to confirm now; otherwise nothing is written.
    if (confirmNow) {
        SyncPrefs.setResetPending(ctx, true)
        if (AccountContext.queueLacksFinance(SyncPrefs.lastMemberRole(ctx))) {
            SyncPrefs.setFinanceIncomplete(ctx, true)
        }
    }
    // Returned unchanged whether or not confirmNow was set.
    return resolved
}
