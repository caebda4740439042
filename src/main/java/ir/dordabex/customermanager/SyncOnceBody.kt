/*
 * Runs one complete sync round and turns every result or thrown error into a SyncEngine.Outcome.
 * When an initial pull or recovery is pending it pulls first, then pushes local changes, uploads
 * photos, pulls again and finishes by building snapshots and downloading missing photos. A pending
 * local reset runs only once the push queue is empty. HttpStatus errors map to UpdateRequired,
 * NeedLogin or Failed with a message, and any other exception becomes Failed.
 */
package ir.dordabex.customermanager

import android.content.Context

/** یک دور کامل همگام‌سازی. */
internal suspend fun syncOnceBody(ctx: Context): SyncEngine.Outcome {
    if (!SyncPrefs.isEnabled(ctx)) return SyncEngine.Outcome.Disabled
    val token = WorkspacePrefs.token(ctx) ?: return SyncEngine.Outcome.NeedLogin
    try {
        SyncEngine.ensureInstalled(ctx)

        // اولین همگام‌سازی یا حالت بازیابی: اول از سرور بگیر، بعد داده‌ی فقط‌محلی را در صورت نیاز بفرست.
        if (SyncPrefs.initialPullPending(ctx) || SyncPrefs.recovering(ctx)) {
            SyncEngine.pullAll(ctx, token)
            SyncEngine.seedLocalOnlyIfPending(ctx)
        }

        // push؛ اگر دوره‌ی همگام‌سازی سرور عوض شده باشد (409 SYNC_EPOCH_CHANGED)، اول pull و دوباره push.
        try {
            SyncEngine.pushAll(ctx, token)
        } catch (e: SyncEngine.HttpStatus) {
            // On 409 SYNC_EPOCH_CHANGED the push is retried once after a pull; if the retry fails,
            // the error reaches the outer catch.
            if (e.code == 409 && e.detail == "SYNC_EPOCH_CHANGED") {
                SyncEngine.pullAll(ctx, token)
                SyncEngine.pushAll(ctx, token)
            } else throw e
        }
        SyncPhotos.uploadPending(ctx, token)
        SyncEngine.checkRoleData(ctx)

        // ریست در انتظار است و صف محلی خالی است: داده‌ی محلی ریست می‌شود.
        if (SyncPrefs.resetPending(ctx) && SyncEngine.pendingCount(ctx) == 0) {
            SyncEngine.resetLocal(ctx)
        }

        // This pull runs after any reset at 98, so cleared local data is refilled from the server.
        SyncEngine.pullAll(ctx, token)
        SyncEngine.checkRoleData(ctx)
        if (SyncPrefs.resetPending(ctx)) {
            // If a reset is still pending, queued changes are pushed first, and canResetNow then
            // decides using the fresh pending count.
            if (SyncEngine.pendingCount(ctx) > 0) {
                SyncEngine.pushAll(ctx, token)
            }
            if (AccountContext.canResetNow(
                    SyncPrefs.resetPending(ctx),
                    SyncEngine.pendingCount(ctx)
                )
            ) {
                SyncEngine.resetLocal(ctx)
                SyncEngine.pullAll(ctx, token)
            }
        }

        // پس از push و pull، داده‌ی فقط‌محلی اگر هنوز در انتظار است به سرور فرستاده می‌شود.
        SyncEngine.seedLocalOnlyIfPending(ctx)

        SyncEngine.buildMissingSnapshots(ctx)

        SyncPhotos.downloadMissing(ctx, token)
        SyncEngine.notifyRejected(ctx)
        SyncPrefs.markSynced(ctx)
        return SyncEngine.Outcome.Ok
    } catch (e: SyncEngine.HttpStatus) {
        if (UpdateRules.isUpdateRequired(e.code, e.detail)) {
            UpdateManager.onServerRequiresUpdate(ctx, e.minVersion)
            return SyncEngine.Outcome.UpdateRequired(e.minVersion)
        }
        // A 401 or WORKSPACE_USER_DISABLED ends the session and returns NeedLogin, which stops the
        // SyncForeground loop.
        if (e.code == 401 || e.detail == "WORKSPACE_USER_DISABLED") {
            WorkspacePrefs.endSession(ctx, e.detail)
            return SyncEngine.Outcome.NeedLogin
        }
        if (ContractRules.isOnlineSuspended(e.code, e.detail)) {
            return SyncEngine.Outcome.Failed(
                "همگام‌سازی متوقف است، چون هزینه‌ی سالانه‌ی زیرساخت پرداخت نشده. " +
                "برنامه روی همین گوشی با اطلاعات خودش کار می‌کند و چیزی پاک نمی‌شود. " +
                "مدیر یا شریک از صفحه‌ی «اشتراک» می‌تواند پرداخت کند؛ " +
                "پس از پرداخت، همگام‌سازی ادامه پیدا می‌کند."
            )
        }
        if (RenewalRules.isLicenseInactive(e.code, e.detail)) {
            return SyncEngine.Outcome.Failed(
                "همگام‌سازی متوقف است، چون اشتراک به پایان رسیده یا تعلیق شده است. " +
                "اطلاعات روی همین گوشی می‌ماند و چیزی پاک نمی‌شود. " +
                "مدیر یا شریک از صفحه‌ی «اشتراک» می‌تواند تمدید یا پرداخت کند؛ " +
                "پس از آن همگام‌سازی ادامه پیدا می‌کند."
            )
        }
        // Any other HTTP error becomes Failed, so SyncForeground waits 30 seconds before trying
        // again.
        return SyncEngine.Outcome.Failed("خطای سرور (${e.code}) ${e.detail}")
    } catch (e: Exception) {
        // Exceptions that are not HTTP errors, such as network errors, also become Failed, with a
        // message from UserMessages.
        return SyncEngine.Outcome.Failed(UserMessages.friendly(e))
    }
}
