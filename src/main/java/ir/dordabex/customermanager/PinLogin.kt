/*
 * Runs the PIN sign-in: the login call and all storage work go to Dispatchers.IO, while dialogs
 * and navigation stay on the caller's context. The decision step says how the new account meets
 * the data already on the phone. That data may be backed up and wiped, and a cloud reset resolved,
 * before checkAfterLogin gives a verdict. On success the session is stored and the app restarts at
 * the splash screen; otherwise the issued token is logged out and the error is shown.
 */
package ir.dordabex.customermanager

import org.json.JSONObject
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Logs in to the workspace with a PIN. */
internal suspend fun loginWithPin(
    activity: WorkspaceLoginActivity,
    key: String,
    userId: String,
    pin: String,
): JSONObject =
    WorkspaceApi.login(activity, key, userId, pin)

/**
 * ورود با PIN.
 */
internal suspend fun WorkspaceLoginActivity.pinLogin(userId: String, key: String, pin: String) {
        try {
            val json = withContext(Dispatchers.IO) { loginWithPin(this@pinLogin, key, userId, pin) }
            // getString throws when token, display_name or role is missing, so that failure lands
            // in the catch below as a toast.
            val token = json.getString("token")
            val name = json.getString("display_name")
            val role = json.getString("role")
            val isOwner = json.optBoolean("is_owner")
            // optString yields the text "null" for a JSON null, so blank or "null" both count as
            // no workspace.
            val workspaceId = json.optString("workspace_id").takeIf { it.isNotBlank() && it != "null" }

            // تصمیم حساب: ادامه یا توقف به‌خاطر کار منتظر
            var pendingResetCloud = false
            val decision = withContext(Dispatchers.IO) {
                // An absent workspace is passed as an empty string, while the nullable value is
                // kept for the save step below.
                decide(this@pinLogin, token, userId, name, role, isOwner, workspaceId.orEmpty())
            }
            var resetFromZero = false
            when (decision) {
                is AccountContext.Decision.BlockPending -> {
                    // کار منتظر: اگر قابل دور ریختن نیست یا کاربر رد کرد، نشست پاک می‌شود
                    if (!decision.canDiscard) {
                        // When the pending work cannot be discarded, the fresh token is logged out
                        // and nothing is saved.
                        showPendingBlocked(decision.ownerName, decision.count)
                        withContext(Dispatchers.IO) { logoutQuietly(token) }
                        return
                    }
                    if (!askDiscard(decision.ownerName, decision.count)) {
                        withContext(Dispatchers.IO) { logoutQuietly(token) }
                        return
                    }
                    // Wiping only after the user agrees; pendingResetCloud then goes to resetNow
                    // as its second argument.
                    withContext(Dispatchers.IO) { backupAndWipe(this@pinLogin) }
                    pendingResetCloud = true
                    resetFromZero = true
                }
                is AccountContext.Decision.Proceed -> {
                    // در صورت نیاز، پرسیدن شروع تازه
                    if (decision.askFreshOrMerge) {
                        // Declining keeps local data, but resetFromZero still comes from the
                        // decision.
                        if (askStartFresh()) {
                            withContext(Dispatchers.IO) { backupAndWipe(this@pinLogin) }
                        }
                    }
                    resetFromZero = decision.resetFromZero
                }
            }

            // When no reset is needed the result is false; a successful reset also clears the
            // stored reset-pending flag.
            val cloudResetOk = withContext(Dispatchers.IO) {
                if (resetFromZero) resetNow(true, pendingResetCloud, this@pinLogin)
                    .also { if (it) { pendingResetCloud = false; SyncPrefs.setResetPending(this@pinLogin, false) } }
                else false
            }
            // جز نقش FULL، کپی‌های پشتیبان محلی (با داده‌ی کامل) روی گوشی نمی‌مانند
            if (role != "FULL") withContext(Dispatchers.IO) { purgeLocalBackups() }

            // A null result means the login may be kept; any text is the message shown to the
            // user.
            val err = withContext(Dispatchers.IO) {
                checkAfterLogin(this@pinLogin, role, cloudResetOk)
            }

            if (err == null) {
                // Prefs are written only after the check passes, so a refused login leaves no
                // stored session.
                WorkspacePrefs.save(this@pinLogin, token, name, role, userId)
                WorkspacePrefs.setOwner(this@pinLogin, isOwner)
                if (workspaceId != null) SyncPrefs.setWorkspaceId(this@pinLogin, workspaceId)
                SyncPrefs.setLastMember(this@pinLogin, userId, name, role)
                // مالک outbox جدید = این حساب
                SyncPrefs.setOutboxOwner(this@pinLogin, userId, name)
                RoleGuard.skipLoginThisSession = false
                if (!WorkshopPrefs.isSetupDone(this@pinLogin)) WorkshopPrefs.markSetupDone(this@pinLogin)

                SyncWorker.schedule(this@pinLogin)
                SyncForeground.start(this@pinLogin)
                toast("خوش آمدید $name")

                // باز کردن اشتراک پس از ورود در صورت نیاز
                val openSub = intent.getBooleanExtra("open_subscription", false)
                val afterLogin = ActivationRules.openSubscriptionAfterLogin(
                    openSub, LicenseChecker.getCachedStatus(this@pinLogin)
                )
                // Clearing the task removes this screen from the back stack before the splash
                // screen starts.
                startActivity(Intent(this@pinLogin, SplashActivity::class.java)
                    .putExtra("open_subscription", afterLogin)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } else {
                // NonCancellable lets the logout finish even if the coroutine is cancelled while
                // it runs.
                withContext(Dispatchers.IO) { withContext(NonCancellable) {
                    logoutOnReset(token)
                } }
                GlassDialog.showMessage(this@pinLogin, "اتصال به فضای مشترک", err)
            }
        } catch (e: Exception) {
            // Any Exception from the steps above, network or JSON errors included, ends here as a
            // friendly toast.
            toast(UserMessages.friendly(e))
        }
}
