package ir.dordabex.customermanager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast

/**
 * گارد نقش گروهی — اجبار حداقل‌دسترسی کارمند/مانیتور.
 *
 * دیپ‌لینک‌ها، نتایج جستجو و منوهای سریع ممکن است مستقیم Activity را باز
 * کنند؛ این گارد در onCreate/onResume جلوی ورود به بخش‌های ممنوع را می‌بندد.
 */
object RoleGuard {

    /** بخش‌هایی که برای کارمند/مانیتور کاملاً ممنوع‌اند. */
    private val BLOCKED = setOf<Class<*>>(
        SettingsActivity::class.java,
        ReportsActivity::class.java,
        FinanceReportActivity::class.java,
        PerformanceActivity::class.java,
        CustomerInsightsActivity::class.java,
        ManageServicesActivity::class.java,
        DevicesActivity::class.java,
        SubscriptionActivity::class.java,
        ReceiptActivity::class.java,
        PurchaseActivity::class.java,
        AiPlanDebugActivity::class.java,
        SendSmsActivity::class.java,
        RemindersActivity::class.java,
        SetupWizardActivity::class.java
    )

    /** ویرایشگرهایی که کاربر محدود بدون اتصال اینترنت نمی‌تواند باز کند. */
    private val EDITORS = setOf<Class<*>>(
        AddEditCustomerActivity::class.java,
        AddEditVehicleActivity::class.java,
        AddEditAppointmentActivity::class.java,
        AddEditIntakeActivity::class.java,
        AddEditServiceActivity::class.java,
        RepairCenterActivity::class.java,
        ReadyDeliveryActivity::class.java
    )

    /** صفحات پذیرش که پس از تحویل خودرو برای کاربر محدود بسته می‌شوند. */
    private val INTAKE_SCREENS = setOf<Class<*>>(
        AddEditIntakeActivity::class.java,
        RepairCenterActivity::class.java,
        ReadyDeliveryActivity::class.java
    )

    /** بخش‌های حساس که تا همگام‌سازی تأیید نهایی نشده باز نمی‌شوند. */
    private val STALE_BLOCKED = setOf<Class<*>>(
        SettingsActivity::class.java,
        ReportsActivity::class.java,
        FinanceReportActivity::class.java,
        PerformanceActivity::class.java,
        CustomerInsightsActivity::class.java
    )

    /** کاربر در حالت گروهی است. */
    fun inGroup(ctx: Context): Boolean = SyncPrefs.isEnabled(ctx)

    /** پلن گروهی (تیم) فعال است. */
    fun isGroupPlan(ctx: Context): Boolean =
        LicenseChecker.getCachedPlanCode(ctx) == "GROUP"

    /** کاربر فعلی دسترسی محدود دارد. */
    fun isLimited(ctx: Context): Boolean =
        AccountContext.isLimited(isGroupPlan(ctx), SyncPrefs.isEnabled(ctx),
            WorkspacePrefs.role(ctx))

    /** SMS خودکار فقط خارج از حالت گروهی یا برای مالک مجاز است. */
    fun mayAutoSms(ctx: Context): Boolean =
        !SyncPrefs.isEnabled(ctx) || WorkspacePrefs.isOwner(ctx)

    /** اتصال اینترنت فعال؛ در صورت خطا متصل فرض می‌شود. */
    fun isOnline(ctx: Context): Boolean = try {
        // A missing manager, no active network or no capabilities all give false. Only a thrown
        // exception counts as online.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val net = cm?.activeNetwork
        val caps = cm?.getNetworkCapabilities(net)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) {
        true
    }

    /** مجوز حذف: فقط مدیر/شریک. کارمند/مانیتور در حالت محدود حذف ندارند. */
    fun denyDelete(ctx: Context): Boolean {
        // A true result means deletion was refused and the message has already been shown, so
        // callers must stop.
        if (!isLimited(ctx)) return false
        GlassDialog.showMessage(ctx, "دسترسی محدود", "حذف اطلاعات فقط با مدیر یا شریک تعمیرگاه است.")
        return true
    }

    fun isBlocked(cls: Class<*>): Boolean = cls in BLOCKED

    /** پیام بستن بخش حساس وقتی نقش هنوز با همگام‌سازی تأیید نشده؛ وگرنه null. */
    private fun staleReason(a: Activity): String? {
        // Only the listed screens are checked. Every other screen passes regardless of sync age.
        if (!(a.javaClass in STALE_BLOCKED)) return null
        val lastSyncedAt = SyncPrefs.lastSyncedAt(a)
        if (!AccountContext.roleIsStale(
                isGroupPlan(a), WorkspacePrefs.isOwner(a), WorkspacePrefs.isFull(a),
                lastSyncedAt, System.currentTimeMillis()
            )
        ) return null
        // When no sync is on record yet, a sync is requested so the role can be confirmed before
        // the next visit.
        if (lastSyncedAt <= 0) SyncWorker.kick(a)
        return AccountContext.staleMessage(lastSyncedAt)
    }

    private fun loginExempt(a: Activity): Boolean =
        a is WorkspaceLoginActivity || a is SplashActivity
            || a is LicenseActivationActivity || a is CallerIdActivity
            || a is UpdateActivity || a is UpdateInstallActivity

    /** آیا کاربر پیش از ادامه باید وارد فضای کاری شود. */
    fun needsLogin(ctx: Context): Boolean = AccountContext.needsLogin(
        isGroupPlan(ctx),
        WorkspacePrefs.token(ctx) != null,
        WorkspacePrefs.memberId(ctx) != null,
        skipLoginThisSession,
        WorkspacePrefs.isForcedOut(ctx)
    )

    /** صرف‌نظر از ورود فقط برای همین اجرای برنامه. */
    @Volatile
    var skipLoginThisSession = false

    /** اعمال گارد هنگام ساخت صفحه؛ در صورت ممنوع بودن، صفحه بسته می‌شود. */
    fun onActivityCreated(a: Activity, recreated: Boolean = false) {
        // The stale-role check runs before the limited-user test, so it also applies to users who
        // are not limited.
        staleReason(a)?.let { reason ->
            close(a, reason)
            return
        }
        if (!isLimited(a)) return
        val cls = a.javaClass
        // The first matching rule wins, and its message is the one shown.
        val blocked: String? = when {
            cls in BLOCKED -> "این بخش فقط برای مدیر یا شریک تعمیرگاه است."
            // Passing isEditor = true treats every editor open as carrying work.
            // Whether the screen closes then depends on online state and recreation.
            cls in EDITORS &&
                FormStateRules.closeEditorOffline(
                    isLimited = true,
                    isEditor = true,
                    online = isOnline(a),
                    recreated = recreated) ->
                "برای ثبت اطلاعات اتصال اینترنت لازم است."
            // ویرایش مشتری موجود فقط با مدیر یا شریک.
            cls == AddEditCustomerActivity::class.java &&
                a.intent.getLongExtra("customer_id", 0L) > 0L ->
                "ویرایش اطلاعات مشتری فقط با مدیر یا شریک است."
            // ویرایش نوبت موجود فقط با مدیر یا شریک.
            cls == AddEditAppointmentActivity::class.java &&
                a.intent.getLongExtra("appointment_id", 0L) > 0L ->
                "ویرایش نوبت فقط با مدیر یا شریک است."
            // A missing or zero intake_id counts as not delivered, so new intakes stay open.
            cls in INTAKE_SCREENS &&
                isDelivered(a, a.intent.getLongExtra("intake_id", 0L)) ->
                "این خودرو تحویل شده؛ تغییر آن فقط با مدیر یا شریک است."
            else -> null
        }
        blocked?.let { close(a, it) }
    }

    private fun close(a: Activity, reason: String) {
        Toast.makeText(a, reason, Toast.LENGTH_LONG).show()
        a.finish()
    }

    private fun isDelivered(ctx: Context, intakeId: Long): Boolean {
        // Non-positive ids have no row to look up.
        if (intakeId <= 0L) return false
        return try {
            val db = AppDatabase.getInstance(ctx).openHelper.readableDatabase
            db.query("SELECT status FROM intakes WHERE id = ?", arrayOf<Any>(intakeId)).use {
                // A missing row, any status other than DELIVERED, or a database error all leave
                // the screen open.
                it.moveToFirst() && it.getString(0) == "DELIVERED"
            }
        } catch (_: Exception) {
            false
        }
    }

    /** گیت ورود و محدودیت‌های نقش در هر onResume. */
    fun onActivityResumed(a: Activity) {
        // Login and startup/update screens are exempt, so the redirect cannot reopen itself. The
        // current screen is not finished and stays underneath.
        if (!loginExempt(a) && needsLogin(a)) {
            a.startActivity(Intent(a, WorkspaceLoginActivity::class.java)
                .putExtra("gate", true))
            return
        }
        staleReason(a)?.let {
            close(a, it)
            return
        }
        // On resume only BLOCKED is re-checked. The editor, ownership and delivery rules run only
        // at creation.
        if (isLimited(a) && a.javaClass in BLOCKED) {
            close(a, "این بخش فقط برای مدیر یا شریک تعمیرگاه است.")
        }
    }
}
