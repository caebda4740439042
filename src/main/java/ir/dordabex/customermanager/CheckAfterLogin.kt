package ir.dordabex.customermanager

/**
 * همگام‌سازی را برای نقش واردشده روشن می‌کند؛ اگر ریست از صفر قرار است همین حالا انجام شود، اول
 * پشتیبان ایمنی گرفته می‌شود. null یعنی موفق؛ وگرنه متن خطا برای کاربر.
 */
internal suspend fun checkAfterLogin(activity: WorkspaceLoginActivity, role: String, resetNow: Boolean): String? =
    try {
        if (resetNow) backupBeforeReset(activity)
        activity.enableSyncRole(role, resetNow)
        null
    } catch (e: Exception) {
        UserMessages.friendly(e)
    }
