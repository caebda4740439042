package ir.dordabex.customermanager

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

// تصمیم «کدام نوع کاربر چه شرطی دارد» در TermsRules است؛
// این فایل فقط لایهٔ نمایش (دیالوگ‌ها) و فراخوانی شبکه است.
object TermsAcceptance {

    // در هر اجرای برنامه فقط یک‌بار پیام «نیاز به پذیرش مدیر» نشان داده می‌شود.
    private var askedManager = false
    // جلوگیری از ساخت هم‌زمان دو دیالوگ شرایط.
    private var showing = false

    /** آیا شرایط جدیدی پذیرفته نشده؟ */
    fun isPending(ctx: Context) = LicenseChecker.isTermsPending(ctx)

    /** برای این کاربر و این وضعیت، کدام حالت درست است؟ */
    fun who(ctx: Context): TermsRules.Who =
        TermsRules.who(isPending(ctx), RoleGuard.isGroupPlan(ctx), RoleGuard.isLimited(ctx))

    /**
     * در شروع نشست: بسته به حالت، دیالوگ مناسب را نشان می‌دهد.
     *  - ASK_MANAGER: یک‌بار اطلاع می‌دهد که صاحب تعمیرگاه یا شریک باید شرایط را بپذیرد.
     *  - ACCEPT: مفاد را نشان می‌دهد و درخواست پذیرش می‌کند.
     * در حالت‌های دیگر کاری نمی‌کند. اگر [acquire] مقدار false برگرداند چیزی نشان داده نمی‌شود؛
     * [release] پس از بسته شدن دیالوگ صدا زده می‌شود.
     */
    fun showIfNeeded(activity: AppCompatActivity,
                     acquire: (() -> Boolean)? = null,
                     release: (() -> Unit)? = null) {
        when (who(activity)) {
            TermsRules.Who.ASK_MANAGER -> {
                if (!askedManager) {
                    // The turn is taken before setting askedManager, so if it is refused the
                    // message is tried again on the next call.
                    if (acquire != null && !acquire()) return
                    askedManager = true
                    // فقط اطلاع‌رسانی؛ بدون فراخوانی شبکه.
                    GlassDialog.showMessage(
                        activity, "پذیرش شرایط استفاده",
                        "شرایط استفاده‌ی این اشتراک هنوز پذیرفته نشده است. صاحب تعمیرگاه یا شریک یک بار وارد شود و شرایط را بپذیرد؛ تا آن موقع امکانات اشتراک بسته‌اند. ثبت مشتری و دیدن اطلاعات کار می‌کند.",
                        "متوجه شدم"
                    ).setOnDismissListener { release?.invoke() }
                }
            }
            TermsRules.Who.ACCEPT -> {
                // Checked before acquire so no turn is taken when no dialog will follow.
                if (showing) return
                if (acquire != null && !acquire()) return
                show(activity, onClosed = release)
            }
            else -> Unit
        }
    }

    /** نمایش مفاد کامل شرایط؛ اگر کاربر بپذیرد، به سرور اعلام می‌شود.
     *  [onClosed] پس از بسته شدن دیالوگ یا شکست در دریافت مفاد صدا زده می‌شود. */
    fun show(activity: AppCompatActivity, onClosed: (() -> Unit)? = null) {
        if (showing || activity.isFinishing || activity.isDestroyed) {
            // Only a call rejected because the activity is closing gives back the caller's turn
            // here; a call rejected because a dialog is already showing returns without invoking
            // onClosed.
            if (!showing) onClosed?.invoke()
            return
        }
        // Set before the fetch starts, so a second call during the network request returns early
        // instead of building a second dialog.
        showing = true
        activity.lifecycleScope.launch {
            val terms = try {
                withContext(Dispatchers.IO) { LicenseActionsClient.get(activity, "/app/terms") }
            } catch (e: Exception) {
                showing = false
                if (onClosed != null && !activity.isFinishing) Toast.makeText(
                    activity, "برای دیدن شرایط استفاده به اینترنت وصل شوید", Toast.LENGTH_LONG
                ).show()
                onClosed?.invoke()
                return@launch
            }
            // The activity may have closed while the request ran, so it is checked again before
            // building the dialog.
            if (activity.isFinishing || activity.isDestroyed) { showing = false; onClosed?.invoke(); return@launch }

            val version = terms.optString("version")
            val dp = activity.resources.displayMetrics.density

            // ساخت بدنه‌ی سفارشی: مقدمه بر اساس دلیل انتظار + متن کامل مفاد.
            val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            content.addView(TextView(activity).apply {
                text = TermsRules.introFor(LicenseChecker.getTermsPendingReason(activity))
                textSize = 13f; setLineSpacing(0f, 1.3f)
                // Converts 10 dp to pixels and truncates, e.g. density 2.75 gives 27 px.
                setPadding(0, 0, 0, (10 * dp).toInt())
            })
            content.addView(TextView(activity).apply {
                text = terms.optString("full")
                textSize = 12.5f; setLineSpacing(0f, 1.35f)
            })

            val dlg = GlassDialog.showCustom(
                activity, "شرایط استفاده", content,
                "می‌پذیرم", "بعداً"
            ) {
                accept(activity, version); true
            }
            // هر نوع بستن دیالوگ فلگ را آزاد می‌کند و نوبت را پس می‌دهد.
            dlg.setOnDismissListener { showing = false; onClosed?.invoke() }
        }
    }

    private fun accept(activity: AppCompatActivity, version: String) {
        // Without a license key nothing is sent and no message is shown.
        val key = LicenseChecker.getLicenseKey(activity) ?: return
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val body = JSONObject()
                        .put("license_key", key)
                        .put("terms_version", version)
                    LicenseActionsClient.post(activity, "/app/terms/accept", body)
                }
                // پذیرش ثبت شد؛ وضعیت محلی هم به‌روز می‌شود.
                LicenseChecker.setTermsPending(activity, false)
                Toast.makeText(activity, "شرایط استفاده پذیرفته شد؛ امکانات اشتراک باز شد.", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(activity, "ثبت پذیرش ممکن نشد: ${LicenseActionsClient.friendly(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
