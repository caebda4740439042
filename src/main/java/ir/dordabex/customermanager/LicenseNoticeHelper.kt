package ir.dordabex.customermanager

import android.content.Context
import android.content.Intent

/**
 * Reads the cached license notice and renders it as a branded dialog.
 */
object LicenseNoticeHelper {
    /**
     * Renaming the file or key loses the stored signature, so the current non-INFO notice shows
     * again.
     */
    private const val PREFS = "garageos_notice_state"
    private const val KEY_LAST_SHOWN = "last_shown_signature"

    data class Notice(
        val kind: String,
        val severity: String,
        val title: String,
        val message: String,
        val installmentNo: Int,
        val daysLeft: Int
    )

    /**
     * The message is hashed after RenewalRules.noticeText(). Any change to the displayed text,
     * kind or instalment number counts as a new notice.
     */
    private fun signature(kind: String, installmentNo: Int, message: String): String =
        "$kind|$installmentNo|${message.hashCode()}"

    /** Notice from the cached license response, or null if none or its message is blank. */
    fun current(ctx: Context): Notice? {
        val r = LicenseChecker.getCachedNotice(ctx) ?: return null
        val message = r.optString("message", "")
        if (message.isBlank()) return null
        return Notice(
            kind = r.optString("kind", ""),
            severity = r.optString("severity", "INFO"),
            title = r.optString("title", "اطلاعیه لایسنس"),
            message = RenewalRules.noticeText(message),
            installmentNo = r.optInt("installment_no", 0),
            daysLeft = r.optInt("days_left", 0)
        )
    }

    /** Color resource id per severity. */
    fun colorFor(severity: String): Int = when (severity.uppercase()) {
        "CRITICAL" -> R.color.notice_critical
        "WARNING" -> R.color.notice_warning
        else -> R.color.notice_info
    }

    /** Show the branded dialog for a non-INFO notice, at most once per notice signature.
     * Returns true if it showed, false if suppressed. */
    fun showIfNeeded(
        ctx: Context,
        acquire: (() -> Boolean)? = null,
        release: (() -> Unit)? = null
    ): Boolean {
        val notice = current(ctx) ?: return false
        // Only INFO is silent. Every other severity, including unrecognised ones, shows the
        // dialog.
        if (notice.severity.uppercase() == "INFO") return false
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val sig = signature(notice.kind, notice.installmentNo, notice.message)
        // Only the last signature is kept, so two alternating notices would each show again.
        if (prefs.getString(KEY_LAST_SHOWN, "") == sig) return false
        // A refused acquire returns before the signature is saved, so the notice stays pending for
        // a later call.
        if (acquire != null && !acquire()) return false
        // The signature is saved before showing, so dismissing without acting still suppresses it.
        prefs.edit().putString(KEY_LAST_SHOWN, sig).apply()
        val isInstallment = notice.kind.startsWith("INSTALLMENT")
        // Dismissal always calls release, even when no acquire was given.
        GlassDialog.showConfirm(
            ctx,
            notice.title,
            notice.message,
            if (isInstallment) "پرداخت قسط" else "وضعیت اشتراک",
            "بعداً"
        ) {
            ctx.startActivity(Intent(
                ctx,
                if (isInstallment) PurchaseActivity::class.java else SubscriptionActivity::class.java
            ))
        }.setOnDismissListener { release?.invoke() }
        return true
    }
}
