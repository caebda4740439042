/*
 * Decides what the current installation may do, from cached license data read through
 * LicenseChecker and a local reception counter kept in private SharedPreferences. The plan checks
 * (hasActivePaidLicense, currentPlanCode) feed both feature gating and the reception quota. The
 * require* methods are the gates the UI calls: each returns true to proceed, or shows a dialog and
 * returns false. When a gate fails, a pending terms acceptance is shown first, then a device or
 * license problem, and otherwise an upgrade prompt. The reception counter only grows through
 * recordFreeReception.
 */
package ir.dordabex.customermanager

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

object EntitlementManager {

    /**
     * Preferences file that holds the used-reception counter. It is stored per app data, so
     * clearing app data resets the counter.
     */
    private const val PREFS = "garageos_entitlements"
    private const val KEY_FREE_RECEPTIONS = "free_receptions_used"

    /**
     * Default trial cap. It is passed to EntitlementRules and used as the fallback when
     * receptionLimit returns null in freeReceptionsRemaining and in the upgrade message.
     */
    const val FREE_TRIAL_LIMIT = 5
    /**
     * Sentinel for no limit; isUnlimited accepts it along with every other negative value.
     */
    const val UNLIMITED = -1L

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ═══════════════════════════════════════════════════════════
    //  وضعیت پلن
    // ═══════════════════════════════════════════════════════════

    private fun hasLicenseKey(ctx: Context): Boolean =
        !LicenseChecker.getLicenseKey(ctx).isNullOrBlank()

    /**
     * Paid access needs all of these: a non-blank key, a cached status of exactly "ACTIVE"
     * (case-sensitive), a non-blank plan code, the device rule and the terms rule. If any one
     * fails, the license is treated as not paid.
     */
    private fun hasActivePaidLicense(ctx: Context): Boolean =
        hasLicenseKey(ctx) &&
            LicenseChecker.getCachedStatus(ctx) == "ACTIVE" &&
            LicenseChecker.getCachedPlanCode(ctx).isNotBlank() &&
            LicenseDeviceRules.deviceAllowsPaid(
                LicenseChecker.getCachedPlanCode(ctx),
                LicenseChecker.getCachedDeviceState(ctx),
            ) && TermsRules.paidAllowed(LicenseChecker.isTermsPending(ctx))

    /**
     * لایسنس فعال است اما این دستگاه اجازه‌ی استفاده از پلن پولی را ندارد.
     */
    fun isDeviceBlocked(ctx: Context): Boolean =
        hasLicenseKey(ctx) &&
            LicenseChecker.getCachedStatus(ctx) == "ACTIVE" &&
            !LicenseDeviceRules.deviceAllowsPaid(
                LicenseChecker.getCachedPlanCode(ctx),
                LicenseChecker.getCachedDeviceState(ctx),
            )

    /**
     * Free means no license key at all. An expired or blocked key is neither free nor paid, so the
     * gates in isFeatureAllowed and canCreateReception reject it.
     */
    fun isFree(ctx: Context): Boolean =
        !hasLicenseKey(ctx)

    /**
     * Resolves the plan name in three cases: active paid gives the uppercased plan; no key gives
     * "FREE"; any other keyed state gives the uppercased cached plan. If that plan is blank, it
     * falls back to the status, e.g. a blank plan with status "expired" returns "EXPIRED", which
     * matches no plan set.
     */
    fun currentPlanCode(ctx: Context): String {
        if (hasActivePaidLicense(ctx)) return LicenseChecker.getCachedPlanCode(ctx).uppercase()
        if (!hasLicenseKey(ctx)) return "FREE"
        return LicenseChecker.getCachedPlanCode(ctx)
            .uppercase()
            .ifBlank { LicenseChecker.getCachedStatus(ctx).uppercase() }
    }

    /**
     * Checks only the plan code, so it is also true for an inactive base or standard license. This
     * differs from the two checks below, which also require an active paid license.
     */
    fun isBase(ctx: Context): Boolean =
        currentPlanCode(ctx) in setOf("BASE", "STANDARD")

    fun isProfessionalOrTeam(ctx: Context): Boolean =
        hasActivePaidLicense(ctx) &&
            currentPlanCode(ctx) in setOf("PROFESSIONAL", "PRO", "GROUP", "TEAM")

    fun isTeam(ctx: Context): Boolean =
        hasActivePaidLicense(ctx) && currentPlanCode(ctx) in setOf("GROUP", "TEAM")

    private fun entitlements(ctx: Context): Map<String, String> =
        LicenseChecker.getCachedEntitlements(ctx)

    /**
     * Parses a boolean entitlement loosely, e.g. " Yes " becomes "yes" and gives true. Any other
     * text such as "maybe", or a missing key, gives the default.
     */
    fun flag(ctx: Context, key: String, default: Boolean): Boolean =
        entitlements(ctx)[key]?.trim()?.lowercase()?.let { value ->
            when (value) {
                "1", "yes", "true" -> true
                "0", "no", "false" -> false
                else -> default
            }
        } ?: default

    /**
     * Non-numeric or missing values give the default. Negative values are kept and read as
     * unlimited by isUnlimited.
     */
    fun quota(ctx: Context, key: String, default: Long): Long =
        entitlements(ctx)[key]?.trim()?.toLongOrNull() ?: default

    /**
     * An absent entitlement defaults to a single device; maxUsers below likewise defaults to a
     * single user.
     */
    fun maxDevices(ctx: Context): Long = quota(ctx, "max_devices", 1L)

    fun maxUsers(ctx: Context): Long = quota(ctx, "max_users", 1L)

    fun isUnlimited(value: Long): Boolean = value < 0L

    // ═══════════════════════════════════════════════════════════
    //  ویژگی‌ها
    // ═══════════════════════════════════════════════════════════

    enum class Feature {
        CALLER_ID,
        REMINDERS,
        INVOICING,
        DIAG_VEHICLES,
        REPORTS,
        REPAIR_OPS,
        AI_ASSISTANT,
    }

    /**
     * The when is exhaustive, so adding a Feature fails to compile until it gets a key here and a
     * rule in legacyPlanAllows.
     */
    private fun entitlementKeyFor(feature: Feature): String = when (feature) {
        Feature.AI_ASSISTANT -> "ai_assistant"
        Feature.CALLER_ID -> "caller_id"
        Feature.INVOICING -> "invoice"
        Feature.REMINDERS -> "auto_periodic_service"
        Feature.DIAG_VEHICLES -> "diag_bank"
        Feature.REPORTS -> "advanced_reports"
        Feature.REPAIR_OPS -> "repair_ops"
    }

    // تصمیم بر اساس کد پلن، وقتی entitlements برای این قابلیت موجود نیست.
    private fun legacyPlanAllows(ctx: Context, feature: Feature): Boolean {
        // Only the professional and team codes unlock features here; REPORTS is the single feature
        // also open to base and standard.
        val p = currentPlanCode(ctx)
        val professional = p in setOf("PROFESSIONAL", "PRO", "GROUP", "TEAM")
        return when (feature) {
            Feature.CALLER_ID -> professional
            Feature.AI_ASSISTANT -> professional
            Feature.INVOICING -> professional
            Feature.DIAG_VEHICLES -> professional
            Feature.REPORTS -> professional || p in setOf("BASE", "STANDARD")
            Feature.REMINDERS -> professional
            Feature.REPAIR_OPS -> professional
        }
    }

    fun isFeatureAllowed(ctx: Context, feature: Feature): Boolean {
        // A keyed license that is not active paid is denied outright. A free user passes and also
        // skips the freshness check on the next line.
        if (!hasActivePaidLicense(ctx) && !isFree(ctx)) return false
        // کاربر رایگان آزمایشی محلی دارد؛ قابلیت‌های پلن پولی با کش باید تازه باشند.
        if (!isFree(ctx) && !LicenseChecker.isFresh(ctx)) return false
        // The order matters. A non-empty map without the key allows the feature; a present key is
        // parsed with default true; only an empty map falls back to the plan code. Example: with
        // {"caller_id":"0"}, CALLER_ID is denied but REPORTS is allowed.
        val map = entitlements(ctx)
        val key = entitlementKeyFor(feature)
        // کلیدی که در entitlements غیرخالی نیامده، مجاز حساب می‌شود.
        if (map.isNotEmpty() && !map.containsKey(key)) return true
        if (map.containsKey(key)) return flag(ctx, key, true)
        // A free user always has plan "FREE" here, so with no cached entitlements every feature is
        // denied.
        return legacyPlanAllows(ctx, feature)
    }

    // ═══════════════════════════════════════════════════════════
    //  quota پذیرش‌ها
    // ═══════════════════════════════════════════════════════════

    fun freeReceptionsUsed(ctx: Context): Int =
        prefs(ctx).getInt(KEY_FREE_RECEPTIONS, 0)

    fun receptionLimit(ctx: Context): Int? {
        // The raw max_intakes value is handed to EntitlementRules, which decides the limit; null
        // means no cap.
        val rawIntakes = entitlements(ctx)["max_intakes"]?.trim()?.toLongOrNull()
        return receptionLimitFor(isFree(ctx), hasActivePaidLicense(ctx), currentPlanCode(ctx), rawIntakes)
    }

    fun freeReceptionsRemaining(ctx: Context): Int {
        // A null limit falls back to the trial cap. Example: limit 5 with 7 used gives 0, never a
        // negative number.
        val limit = receptionLimit(ctx) ?: FREE_TRIAL_LIMIT
        return (limit - freeReceptionsUsed(ctx)).coerceAtLeast(0)
    }

    fun canCreateReception(ctx: Context): Boolean {
        // A key that is present but not active paid is rejected before the quota is looked at.
        if (!isFree(ctx) && !hasActivePaidLicense(ctx)) return false
        val limit = receptionLimit(ctx) ?: return true
        // Example: limit 5 with 4 used allows the reception; with 5 used it refuses.
        return freeReceptionsUsed(ctx) < limit
    }

    fun recordFreeReception(ctx: Context) {
        val limit = receptionLimit(ctx)
        // The counter grows only when a limit applies, so uncapped plans never touch it. apply()
        // writes asynchronously, but the in-memory value updates at once.
        if (limit != null) {
            prefs(ctx).edit().putInt(KEY_FREE_RECEPTIONS, freeReceptionsUsed(ctx) + 1).apply()
        }
    }

    /**
     * Takes no Context and passes the trial cap through, so the limit rule can be evaluated from
     * plain values.
     */
    fun receptionLimitFor(
        isFree: Boolean,
        activePaid: Boolean,
        planCode: String,
        maxIntakes: Long?,
    ): Int? = EntitlementRules.receptionLimit(isFree, activePaid, planCode, maxIntakes, FREE_TRIAL_LIMIT)

    fun teamUserCanDoFullOps(ctx: Context): Boolean {
        return !RoleGuard.isLimited(ctx)
    }

    /**
     * اگر قابلیت مجاز نباشد، دیالوگ مناسب را نشان می‌دهد و false برمی‌گرداند.
     */
    fun requireFeature(ctx: Context, feature: Feature): Boolean {
        // Terms take precedence over every other dialog; a shown terms dialog ends the check here.
        if (isFeatureAllowed(ctx, feature)) return true
        if (showTermsIfPending(ctx)) return false

        if (isDeviceBlocked(ctx)) {
            showLicenseProblemDialog(ctx)
        } else if (hasActivePaidLicense(ctx) && !LicenseChecker.isFresh(ctx)) {
            showReconnectDialog(ctx)
        } else {
            showUpgradeDialog(ctx, feature)
        }
        return false
    }

    private fun showReconnectDialog(ctx: Context) {
        GlassDialog.showMessage(
            ctx,
            "نیاز به اتصال اینترنت",
            "برای ادامه‌ی استفاده از امکانات اشتراک، یک بار با اینترنت وصل شوید تا وضعیت اشتراک بررسی شود.\n\n" +
                "ثبت مشتری، پذیرش و دیدن اطلاعات بدون اینترنت هم کار می‌کند.",
            "متوجه شدم"
        )
    }

    /** اگر پذیرش شرایط در انتظار باشد، دیالوگ مربوط را نشان می‌دهد و true برمی‌گرداند. */
    private fun showTermsIfPending(ctx: Context, onClosed: (() -> Unit)? = null): Boolean {
        // Only a keyed license with pending terms qualifies; otherwise the caller goes on to its
        // other dialogs.
        if (!hasLicenseKey(ctx) || !LicenseChecker.isTermsPending(ctx)) return false
        when (TermsAcceptance.who(ctx)) {
            TermsRules.Who.ACCEPT ->
                (ctx as? AppCompatActivity)?.let {
                    TermsAcceptance.show(it, onClosed)
                } ?: GlassDialog.showMessage(
                    ctx,
                    "پذیرش شرایط استفاده",
                    TermsRules.introFor(LicenseChecker.getTermsPendingReason(ctx)),
                    "متوجه شدم",
                ).setOnDismissListener { onClosed?.invoke() }
            TermsRules.Who.ASK_MANAGER ->
                GlassDialog.showMessage(
                    ctx,
                    "پذیرش شرایط استفاده",
                    "شرایط استفاده‌ی این اشتراک هنوز پذیرفته نشده است. صاحب تعمیرگاه یا شریک یک بار وارد شود و شرایط را بپذیرد؛ تا آن موقع امکانات اشتراک بسته‌اند. ثبت مشتری و دیدن اطلاعات کار می‌کند.",
                    "متوجه شدم",
                ).setOnDismissListener { onClosed?.invoke() }
            // NONE shows nothing and returns false, so the caller falls through to its license or
            // upgrade dialog.
            TermsRules.Who.NONE -> return false
        }
        return true
    }

    /**
     * اگر ثبت پذیرش ممکن نباشد، دیالوگ مناسب را نشان می‌دهد؛
     * onClosed پس از بسته شدن دیالوگ صدا زده می‌شود.
     */
    fun requireReception(ctx: Context, onClosed: (() -> Unit)? = null): Boolean {
        if (canCreateReception(ctx)) return true
        if (showTermsIfPending(ctx, onClosed)) return false

        // A keyed license that is not active paid gets the license-problem dialog. A free user or
        // a paid plan with an exhausted quota gets the upgrade dialog.
        val dialog = if (hasLicenseKey(ctx) && !hasActivePaidLicense(ctx)) {
            showLicenseProblemDialog(ctx)
        } else {
            showUpgradeDialog(ctx, null)
        }
        // onClosed is attached to whichever dialog was returned, so the caller resumes after
        // either one.
        dialog.setOnDismissListener { onClosed?.invoke() }
        return false
    }

    fun requireFullOps(ctx: Context): Boolean {
        if (teamUserCanDoFullOps(ctx)) return true
        GlassDialog.showMessage(
            ctx,
            "محدودیت دسترسی",
            "این عملیات فقط برای مدیر و شریک تعمیرگاه مجاز است.",
            "متوجه شدم"
        )
        return false
    }

    // ═══════════════════════════════════════════════════════════
    //  دیالوگ‌ها
    // ═══════════════════════════════════════════════════════════

    private fun showLicenseProblemDialog(ctx: Context): Dialog {
        // A blocked device gets a revocation-specific message when the device state is REVOKED,
        // and the device-limit message otherwise.
        return if (isDeviceBlocked(ctx)) {
            val reason = if (LicenseChecker.getCachedDeviceState(ctx) ==
                LicenseDeviceRules.DeviceState.REVOKED)
                LicenseDeviceRules.revokedMessage(LicenseChecker.getCachedDeviceRevokeReason(ctx))
            else LicenseDeviceRules.limitMessage(false)
            GlassDialog.showConfirm(
                ctx,
                "وضعیت لایسنس",
                reason,
                "بررسی لایسنس",
                "بعداً"
            ) { ctx.startActivity(Intent(ctx, SubscriptionActivity::class.java)) }
        } else {
            // inactiveBlock supplies the dialog for this status and role. Only a null result falls
            // through to the generic license message below.
            ReceptionBlockRules.inactiveBlock(
                LicenseChecker.getCachedStatus(ctx), RoleGuard.isLimited(ctx)
            )?.let { block ->
                return if (block.showButton) {
                    GlassDialog.showConfirm(
                        ctx,
                        block.title, block.message,
                        block.buttonText, "بعداً"
                    ) { ctx.startActivity(Intent(ctx, SubscriptionActivity::class.java)) }
                } else {
                    GlassDialog.showMessage(
                        ctx,
                        block.title, block.message, "متوجه شدم"
                    )
                }
            }

            val reason = when {
                isDeviceBlocked(ctx) ->
                    if (LicenseChecker.getCachedDeviceState(ctx) ==
                        LicenseDeviceRules.DeviceState.REVOKED)
                        LicenseDeviceRules.revokedMessage(
                            LicenseChecker.getCachedDeviceRevokeReason(ctx)
                        )
                    else LicenseDeviceRules.limitMessage(false)
                else ->
                    "لایسنس فعلی شما فعال نیست یا اعتبار آن تمام شده. برای ادامه، وضعیت لایسنس را بررسی کنید."
            }
            GlassDialog.showConfirm(
                ctx,
                "وضعیت لایسنس",
                reason,
                "بررسی لایسنس",
                "بعداً"
            ) { ctx.startActivity(Intent(ctx, SubscriptionActivity::class.java)) }
        }
    }

    private fun showUpgradeDialog(ctx: Context, feature: Feature?): Dialog {
        val message = when {
            // Free users see the exhausted trial cap, rendered with Persian digits.
            feature == null && (isFree(ctx) || currentPlanCode(ctx) == "FREE") ->
                "سهمیه آزمایشی ${PersianDateUtils.toPersianDigits(
                    (receptionLimit(ctx) ?: FREE_TRIAL_LIMIT).toString()
                )} پذیرش شما تمام شده. برای ادامه استفاده، یکی از پلن‌های GarageOS را فعال کنید."
            feature == null ->
                "برای این عملیات نیاز به پلن فعال دارید."
            // Uses the plan-code-only isBase check, so an inactive base plan also gets the
            // base-plan wording.
            isBase(ctx) ->
                "این قابلیت در پلن پایه فعال نیست. برای استفاده، پلن حرفه‌ای یا گروهی را فعال کنید."
            else ->
                "این قابلیت نیاز به پلن حرفه‌ای یا گروهی دارد."
        }
        return GlassDialog.showConfirm(
            ctx,
            "ارتقای دسترسی",
            message,
            "مشاهده پلن‌ها",
            "بعداً"
        ) { ctx.startActivity(Intent(ctx, SubscriptionActivity::class.java)) }
    }
}
