/*
 * Shows the subscription screen: plan, license status, expiry or free-quota text, workshop name,
 * plan features and an annual infrastructure-fee line, all read from cached license data. render
 * fills the layout and then calls renderOnline, which adds the fee text and pay button after the
 * features view on first use. payInfraFee asks the server for a checkout URL, opens it in a
 * browser and sets infraPaymentStarted. The next onResume clears that flag, re-checks the license,
 * renders again and starts a sync. refreshActionButton fetches available purchase actions in the
 * background and only relabels the upgrade button on success.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscriptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing, it skips inflating the layout and wiring the
        // buttons.
        if (isFinishing) return
        setContentView(R.layout.activity_subscription)
        TopBar.install(this, "اشتراک", showBack = true)

        findViewById<View>(R.id.buttonSubscriptionClose).setOnClickListener { finish() }
        findViewById<View>(R.id.buttonSubscriptionActivate).setOnClickListener {
            startActivity(Intent(this, LicenseActivationActivity::class.java))
        }
        findViewById<View>(R.id.buttonTeamUsers).setOnClickListener { GroupAccount.open(this) }
        findViewById<View>(R.id.buttonReceipt).apply {
            // The receipt button is shown only when a non-blank license key is stored, and this is
            // decided once at creation.
            visibility = if (LicenseChecker.getLicenseKey(this@SubscriptionActivity).isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
            setOnClickListener { startActivity(Intent(this@SubscriptionActivity, ReceiptActivity::class.java)) }
        }
        findViewById<View>(R.id.buttonUpgrade).setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
        }
        findViewById<View>(R.id.buttonDevices).setOnClickListener {
            startActivity(Intent(this, DevicesActivity::class.java))
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        // پس از بازگشت از درگاه پرداخت، مجوز دوباره بررسی و همگام‌سازی می‌شود.
        if (infraPaymentStarted) {
            infraPaymentStarted = false
            // The coroutine suspends on the license check, so render runs a second time with
            // refreshed cached data before the sync worker is kicked.
            lifecycleScope.launch {
                LicenseActivation.checkAndRegister(this@SubscriptionActivity, registerRevoked = false)
                render()
                SyncWorker.kick(this@SubscriptionActivity)
            }
        }
        // This runs at once with the current cache and does not wait for the launched re-check
        // above.
        render()
        refreshActionButton()
    }

    /** وضعیت هزینهٔ سالانهٔ زیرساخت، همراه با گزینهٔ پرداخت درون‌برنامه. */
    private var onlineText: TextView? = null
    /**
     * Created lazily together with onlineText in renderOnline and kept for reuse, so later renders
     * only update its visibility.
     */
    private var onlinePay: MaterialButton? = null
    /**
     * Set only after a checkout URL is opened, and read once and cleared in onResume so the
     * post-payment re-check runs a single time per payment attempt.
     */
    private var infraPaymentStarted = false

    /**
     * The views are built only when onlineText is still null, so repeated renders do not add
     * duplicates; without the textFeatures anchor or a ViewGroup parent nothing is shown.
     */
    private fun renderOnline() {
        val anchor = findViewById<TextView>(R.id.textFeatures) ?: return
        val state = LicenseChecker.getOnline(this)
        if (onlineText == null) {
            val parent = anchor.parent as? android.view.ViewGroup ?: return
            // Converts 12dp to pixels, so a density of 3.0 gives 36px top and bottom padding of
            // 18px.
            val pad = (12 * resources.displayMetrics.density).toInt()
            onlineText = TextView(this).apply { textSize = 13f; setLineSpacing(0f, 1.3f); setPadding(0, pad, 0, pad / 2) }
            onlinePay = MaterialButton(this).apply {
                text = "پرداخت هزینه‌ی سالانه‌ی زیرساخت"
                setOnClickListener { payInfraFee() }
            }
            // If the anchor sits at index 3, the text goes to index 4 and the button to index 5,
            // directly below the features.
            val idx = parent.indexOfChild(anchor)
            parent.addView(onlineText, idx + 1)
            parent.addView(onlinePay, idx + 2)
        }
        // A null line from statusLine hides the text, and the date and amount formatters of this
        // class are passed in for it to use.
        val line = ContractRules.statusLine(state, ::jalali, ::toman)
        onlineText?.visibility = if (line == null) android.view.View.GONE else android.view.View.VISIBLE
        onlineText?.text = line
        // رنگ هشدار
        onlineText?.setTextColor(
            androidx.core.content.ContextCompat.getColor(this, when (state.state) {
                // Suspended and grace states use the critical notice color, due-soon uses the
                // warning color, and every other state uses secondary text color.
                ContractRules.OnlineState.SUSPENDED, ContractRules.OnlineState.GRACE -> LicenseNoticeHelper.colorFor("CRITICAL")
                ContractRules.OnlineState.DUE_SOON -> LicenseNoticeHelper.colorFor("WARNING")
                else -> R.color.asa_text_secondary
            })
        )
        // The button is hidden whenever canPayInApp says no for this state and for the
        // limited-role flag.
        onlinePay?.visibility = if (!ContractRules.canPayInApp(state, RoleGuard.isLimited(this))) android.view.View.GONE else android.view.View.VISIBLE
    }

    /**
     * هزینهٔ سالانهٔ زیرساخت — درخواست به سرور، سپس باز شدن درگاه پرداخت در مرورگر.
     * پس از بازگشت از درگاه، onResume مجوز را دوباره بررسی می‌کند.
     */
    private fun payInfraFee() {
        // Without a stored license key the tap does nothing.
        val key = LicenseChecker.getLicenseKey(this) ?: return
        // Disabling the button blocks repeat taps while the request is in flight. The finally
        // block re-enables it on success, empty-URL and error paths alike.
        onlinePay?.isEnabled = false
        lifecycleScope.launch {
            try {
                val data = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    LicenseActionsClient.post(
                        this@SubscriptionActivity,
                        "/app/infra-fee",
                        org.json.JSONObject().put("license_key", key)
                    )
                }
                // A missing field yields an empty string, which takes the unavailable-gateway
                // message branch.
                val checkoutUrl = data.optString("checkout_url", "")
                if (checkoutUrl.isBlank()) {
                    GlassDialog.showMessage(this@SubscriptionActivity, "پرداخت", "درگاه پرداخت فعلاً در دسترس نیست. لطفاً بعداً تلاش کنید.", "متوجه شدم")
                } else {
                    // The flag is set before leaving for the browser so the onResume that follows
                    // the return will re-check the license.
                    infraPaymentStarted = true
                    // بازگشت از درگاهِ باز‌شده در مرورگر را «بیرون رفتن موقت» نگه می‌داریم (قفل نکن).
                    AppLock.expectReturn()
                    startActivity(
                        android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(checkoutUrl)
                        )
                    )
                }
            } catch (e: Exception) {
                // Any exception from the request is shown as text produced by
                // LicenseActionsClient.friendly.
                GlassDialog.showMessage(this@SubscriptionActivity, "پرداخت هزینه‌ی سالانه", LicenseActionsClient.friendly(e), "متوجه شدم")
            } finally {
                onlinePay?.isEnabled = true
            }
        }
    }
    /**
     * Formats with US grouping, for example 1500000 becomes 1,500,000, then converts to Persian
     * digits, swaps the commas for the Arabic thousands separator and appends the currency word.
     */
    private fun toman(n: Long) = PersianDateUtils.toPersianDigits(NumberFormat.getNumberInstance(Locale.US).format(n)).replace(',', '٬') + " تومان"
    /**
     * Only the first ten characters are parsed as year-month-day. A null parse result or a parse
     * error falls back to returning those ten characters unchanged.
     */
    private fun jalali(iso: String) = try { java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso.take(10))?.let { PersianDateUtils.format(it.time) } ?: iso.take(10) } catch (_: Exception) { iso.take(10) }

    /**
     * With no license key the new-purchase label is set synchronously. Otherwise the actions are
     * fetched on IO, and a failure or null result leaves the current label untouched.
     */
    private fun refreshActionButton() {
        val button = findViewById<TextView>(R.id.buttonUpgrade) ?: return
        if (LicenseChecker.getLicenseKey(this).isNullOrBlank()) {
            button.text = PurchaseModes.subscriptionButton(PurchaseModes.Mode.NEW_PURCHASE, null)
            return
        }
        lifecycleScope.launch {
            val actions = try {
                withContext(kotlinx.coroutines.Dispatchers.IO) { LicenseActionsClient.fetchActions(this@SubscriptionActivity) }
            } catch (_: Exception) {
                null
            } ?: return@launch
            button.text = PurchaseModes.subscriptionButton(PurchaseModes.mode(true, actions), actions)
        }
    }

    private fun render() {
        val status = LicenseChecker.getCachedStatus(this)
        val plan = EntitlementManager.currentPlanCode(this)
        val rawPlan = LicenseChecker.getCachedPlan(this)
        // A non-blank cached plan name wins. Otherwise the plan code is mapped to a label, a blank
        // code shows a dash, and an unknown code is shown as it is.
        val planLabel = when (rawPlan.isNotBlank()) {
            true -> rawPlan
            false -> when (plan) {
                "FREE" -> "نسخه رایگان"
                "STANDARD" -> "نسخه پایه"
                "BASE" -> "نسخه پایه"
                "PROFESSIONAL", "PRO" -> "نسخه حرفه‌ای"
                "GROUP", "TEAM" -> "نسخه گروهی"
                else -> if (plan.isBlank()) "—" else plan
            }
        }
        val expiresAt = LicenseChecker.getCachedExpiry(this)
        val tenant = LicenseChecker.getCachedTenant(this)

        findViewById<TextView>(R.id.textPlan).text = planLabel
        findViewById<TextView>(R.id.textStatus).text = when (status) {
            "ACTIVE" -> "فعال"
            "EXPIRED" -> "منقضی"
            "SUSPENDED" -> "تعلیق"
            "REVOKED" -> "ابطال"
            else -> if (plan == "FREE") "آزمایشی" else "نامشخص"
        }
        // A blocked device overrides whatever status text was just chosen.
        if (EntitlementManager.isDeviceBlocked(this)) {
            findViewById<TextView>(R.id.textStatus).text = "روی این گوشی فعال نیست"
        }
        findViewById<TextView>(R.id.textWorkshop).text = tenant.ifBlank { "تعمیرگاه ثبت نشده" }
        if (plan == "FREE") {
            findViewById<TextView>(R.id.textExpiry).text =
                "${EntitlementManager.freeReceptionsRemaining(this)} پذیرش از ${EntitlementManager.receptionLimit(this) ?: 5} پذیرش رایگان باقی مانده"
            findViewById<TextView>(R.id.textRemaining).text = "نسخه رایگان برای آشنایی با محیط برنامه"
            findViewById<View>(R.id.buttonTeamUsers).visibility = android.view.View.GONE
        } else {
            // For paid plans, RenewalRules turns status and expiry into the expiry line and the
            // remaining line, measured against the current time.
            val status2 = RenewalRules.statusLines(status, expiresAt, System.currentTimeMillis())
            val expiryLine = status2.first
            val remainingLine = status2.second
            findViewById<TextView>(R.id.textExpiry).text = expiryLine
            findViewById<TextView>(R.id.textRemaining).text = remainingLine
            // The team-users button is visible only for TEAM or GROUP plan codes.
            findViewById<View>(R.id.buttonTeamUsers).visibility = if (plan in setOf("TEAM", "GROUP")) android.view.View.VISIBLE else android.view.View.GONE
        }
        // Later writes to textRemaining win. A blocked device replaces the renewal text, and an
        // active notice below replaces that again and also sets the text color.
        if (EntitlementManager.isDeviceBlocked(this)) {
            findViewById<TextView>(R.id.textRemaining).text = when (LicenseChecker.getCachedDeviceState(this)) {
                LicenseDeviceRules.DeviceState.REVOKED -> LicenseDeviceRules.revokedMessage(LicenseChecker.getCachedDeviceRevokeReason(this))
                else -> LicenseDeviceRules.limitMessage(false)
            }
        }
        // پیام محدودسازی: جایگزین متن اعتبار با پیام و رنگ هشدار.
        LicenseNoticeHelper.current(this)?.let { notice ->
            findViewById<TextView>(R.id.textRemaining).text = notice.message
            findViewById<TextView>(R.id.textRemaining).setTextColor(
                androidx.core.content.ContextCompat.getColor(this, LicenseNoticeHelper.colorFor(notice.severity))
            )
        }
        // The features text is chosen by plan code alone, even when a cached plan name was shown
        // as the label.
        findViewById<TextView>(R.id.textFeatures).text = when (plan) {
            "PROFESSIONAL", "PRO" -> "تمام امکانات عملیاتی GarageOS\nCaller ID · فاکتور · یادآوری · دیاگ · گزارش"
            "BASE", "STANDARD" -> "مشتری، خودرو و پذیرش (بدون Caller ID)"
            "FREE" -> "محیط برنامه + حداکثر ۵ پذیرش آزمایشی"
            "GROUP", "TEAM" -> "تمام امکانات حرفه‌ای + تا ۵ نفر روی گوشی‌های جدا، با اطلاعات مشترک\n\nصاحب تعمیرگاه: دسترسی کامل و مدیریت اعضا\nمدیر / شریک: دسترسی کامل، حتی بدون اینترنت\nکارمند: ثبت مشتری، نوبت، پذیرش و خدمات تا تحویل؛ بدون حذف، گزارش و تنظیمات\n\nاعلان نوبت، پذیرش و تحویل برای همه‌ی اعضا"
            else -> "امکانات بر اساس پلن فعال"
        }
        // Runs on every render, so the fee line and pay button follow each status refresh.
        renderOnline()
    }
}
