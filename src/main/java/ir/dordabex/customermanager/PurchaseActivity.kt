/*
 * Drives a screen for buying, renewing or upgrading a license, and for paying a due installment
 * through a web payment gateway. onCreate builds extra views in code. loadState then fetches the
 * license's allowed actions, but only when a key is stored, and PurchaseModes turns them into a
 * mode. renderMode shapes the screen for that mode, and loadPlans fills the plan list from the
 * server catalog. A card tap in PlanAdapter sets selectedPlan and reveals the terms box and pay
 * button; purchase validates the form, posts the order, persists its id, and either activates a
 * license at once or opens the gateway URL in a browser. On return, onResume polls the server
 * using installmentStarted or the saved order id. activateLicense stores the key and closes the
 * screen, with network calls on Dispatchers.IO inside lifecycleScope and view updates back on the
 * main thread.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ir.dordabex.customermanager.databinding.ActivityPurchaseBinding
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * خرید، تمدید و ارتقای لایسنس و پرداخت قسط از طریق درگاه پرداخت.
 * حالت خرید از PurchaseModes گرفته می‌شود.
 */
class PurchaseActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPurchaseBinding
    /**
     * Inner adapter, so its binding reads selectedPlan, paymentMode, cashPercent and isRenew of
     * this activity directly; it is attached to the recycler in onCreate.
     */
    private val adapter = PlanAdapter()
    /**
     * Plans currently shown, after the renew filter or the upgrade quotes applied in loadPlans;
     * replaced wholesale on each load.
     */
    private var plans: List<PlanInfo> = emptyList()
    /**
     * Sent as payment_mode with each order; outside upgrades PlanAdapter prices cards from it, and
     * only "CASH" gets the cash discount.
     */
    internal var paymentMode = "CASH"          //  CASH | INSTALLMENT
    /**
     * Starts at 10, is overwritten by cashDiscountPercent from the license actions in loadState,
     * and again by the catalog's cash_discount_percent, which falls back to the current value when
     * absent.
     */
    private var cashPercent = 10              //  درصد تخفیف پرداخت نقدی
    /**
     * Server-side license state; stays null when no key is stored or loading fails. renderMode
     * reads the installment and reason from it, and loadPlans reads the allowed renew plans.
     */
    private var actions: PurchaseModes.Actions? = null
    /**
     * Defaults to NEW_PURCHASE; loadState replaces it from PurchaseModes.mode, and PAY_INSTALLMENT
     * and NOTHING suppress the plan list entirely.
     */
    private var mode: PurchaseModes.Mode = PurchaseModes.Mode.NEW_PURCHASE
    /**
     * Only matters in RENEW_OR_UPGRADE, where true means renew and false means upgrade; starts as
     * renew.
     */
    private var chosenRenew = true            //  انتخاب کاربر در حالت تمدید/ارتقا
    /**
     * Set only by a card tap and reset to null on every loadPlans, so a reload forces a fresh
     * choice; purchase refuses to run without it.
     */
    private var selectedPlan: PlanInfo? = null
    /**
     * Set just before the installment gateway opens, so the next onResume refreshes license state
     * instead of polling an order; cleared on that resume.
     */
    private var installmentStarted = false
    /**
     * In-memory copy of the order id that is also saved through PendingPurchase; onResume prefers
     * it before falling back to the saved id.
     */
    private var pendingOrderId: String? = null

    /**
     * True in UPGRADE, or in RENEW_OR_UPGRADE when the user picked upgrade; never true together
     * with isRenew. Both are false for NEW_PURCHASE, PAY_INSTALLMENT and NOTHING.
     */
    internal val isUpgrade: Boolean
        get() = mode == PurchaseModes.Mode.UPGRADE ||
            (mode == PurchaseModes.Mode.RENEW_OR_UPGRADE && !chosenRenew)

    /**
     * Mirror of isUpgrade for renewals; in RENEW_OR_UPGRADE exactly one of the two holds, chosen
     * by chosenRenew.
     */
    internal val isRenew: Boolean
        get() = mode == PurchaseModes.Mode.RENEW ||
            (mode == PurchaseModes.Mode.RENEW_OR_UPGRADE && chosenRenew)

    /** شرایط استفاده (بارگذاری داینامیک از سرور) */
    private var termsBox: LinearLayout? = null
    private var termsSummary: TextView? = null
    private var termsCheck: CheckBox? = null
    /**
     * Version of the terms loaded by loadTerms, sent as terms_version; blank means the terms never
     * arrived, which purchase uses to pick its error message.
     */
    private var termsVersion = ""
    /**
     * Full terms text for the dialog; showFullTerms does nothing while it is blank.
     */
    private var termsFull = ""

    /** متن راهنمای وضعیت خرید. */
    private var infoText: TextView? = null

    /** انتخاب بین «تمدید سالانه» و «ارتقا به دائمی». */
    private var choiceBar: LinearLayout? = null

    /** کد تخفیف اختیاری. */
    private var promoEdit: TextInputEditText? = null
    /**
     * Shown only in modes where PurchaseModes.showPromo allows it, and hidden for installment and
     * nothing-to-do modes.
     */
    private var promoLayout: View? = null

    /** کد فروش مستقیم که سرور همراه فهرست پلن‌ها می‌فرستد. */
    private var directSaleCode = ""
    /**
     * Box holding the direct-sale hint and a button that copies the code into the referral field;
     * updateDirectSale controls its visibility.
     */
    private var directSaleBox: View? = null
    private var directSaleText: TextView? = null

    /**
     * Display names for boolean entitlement keys from the catalog; a key absent here is shown
     * under its raw key name.
     */
    private val entitlementLabels = mapOf(
        "advanced_reports" to "گزارش‌های پیشرفته",
        "auto_periodic_service" to "یادآوری خودکار سرویس‌های دوره‌ای",
        "caller_id" to "شناسه تماس‌گیرنده",
        "invoice" to "صدور فاکتور",
        "deposit" to "ثبت بیعانه",
        "multi_user" to "",
        "diag_bank" to "بانک مرکزی دیاگ",
        "repair_ops" to "عملیات تعمیر پیشرفته",
        "ai_assistant" to "دستیار هوشمند",
    )

    /**
     * Labels for count-valued entitlement keys; PlanAdapter shows only keys listed here whose
     * value parses as a Long, with negative values shown as unlimited.
     */
    private val numericEntitlements = mapOf(
        "max_customers" to "حداکثر مشتری",
        "max_devices" to "حداکثر دستگاه",
        "max_invoices" to "حداکثر فاکتور ماهانه",
        "max_users" to "حداکثر کاربر",
        "caller_id_calls" to "تماس ماهانه شناسه تماس‌گیرنده",
    )

    /** کلید لایسنس ذخیره‌شده روی دستگاه. */
    internal val currentLicenseKey: String?
        get() = LicenseChecker.getLicenseKey(this)

    /**
     * Reads the stored key on every access, so it reflects activateLicense's write immediately.
     */
    private val hasKey: Boolean
        get() = !currentLicenseKey.isNullOrBlank()

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. The callback ignores the grant result and retries purchase with
     * askedLocation set, so a denial proceeds without a location instead of asking again.
     */
    private val locationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { purchase(askedLocation = true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips all setup when the activity is already finishing, leaving binding uninitialised.
        if (isFinishing) return
        binding = ActivityPurchaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "", showBack = true)
        title = ""       // عنوان درست در renderMode پر می‌شود
        binding.recyclerPlans.layoutManager = LinearLayoutManager(this)
        binding.recyclerPlans.adapter = adapter
        binding.buttonPurchase.setOnClickListener { onPrimaryClick() }

        // Both helpers insert views next to buttonPurchase in its parent, so they need the
        // inflated binding; setupTerms also starts the terms download.
        setupExtraViews()
        setupTerms()

        // پیش‌فرض: پرداخت نقدی
        binding.buttonModeCash.setOnClickListener { selectPaymentMode("CASH") }
        binding.buttonModeInstallment.setOnClickListener { selectPaymentMode("INSTALLMENT") }
        binding.buttonModeCash.isChecked = true

        // Runs last so every listener and inserted view exists before renderMode and loadPlans
        // touch them.
        loadState()
    }

    /**
     * Updates the toggle state and refreshes prices. Upgrade cards carry server quotes that
     * PlanAdapter shows regardless of paymentMode, so they are fetched again; other modes are
     * repriced locally by rebinding.
     */
    private fun selectPaymentMode(mode: String) {
        paymentMode = mode
        binding.buttonModeCash.isChecked = mode == "CASH"
        binding.buttonModeInstallment.isChecked = mode == "INSTALLMENT"
        if (isUpgrade) loadPlans()
        else adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // بازگشت از درگاه پرداخت قسط: وضعیت را از سرور تازه کن.
        if (installmentStarted) {
            installmentStarted = false
            refreshAfterInstallment()
            return
        }
        // Uses the in-memory order id first, then the saved one, so an order left from an earlier
        // session is checked on the first resume after onCreate; with neither, nothing happens.
        val id = pendingOrderId ?: PendingPurchase.orderId(this) ?: return
        pendingOrderId = id
        checkOrderStatus(id)
    }

    /** ویوهای اضافی به‌صورت کدی در همان ستونِ دکمهٔ پرداخت درج می‌شوند. */
    private fun setupExtraViews() {
        val d = resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        // All inserted views share the column holding the pay button, so buttonPurchase,
        // layoutPaymentMode and layoutReferralCode must stay siblings in one ViewGroup.
        val column = binding.buttonPurchase.parent as ViewGroup

        // راهنمای وضعیت خرید
        infoText = TextView(this).apply {
            textSize = 14f
            visibility = View.GONE
            setLineSpacing(0f, 1.3f)
            setTextColor(ContextCompat.getColor(this@PurchaseActivity, R.color.asa_text_primary))
            setPadding(dp(4), dp(8), dp(4), dp(8))
        }
        // Goes in at the payment-mode row's index, pushing that row down by one.
        column.addView(infoText, column.indexOfChild(binding.layoutPaymentMode))

        // انتخاب بین «تمدید سالانه» و «ارتقا به دائمی»
        choiceBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
            addView(choiceButton(::dp, "تمدید سالانه", renew = true))
            addView(choiceButton(::dp, "ارتقا به دائمی", renew = false))
        }
        // Inserted at the payment-mode row's new index, so the order becomes infoText, choiceBar,
        // then the payment-mode row.
        column.addView(choiceBar, column.indexOfChild(binding.layoutPaymentMode))

        // کد تخفیف اختیاری
        promoLayout = TextInputLayout(this).apply {
            hint = "کد تخفیف (اختیاری)"
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) }
            val edit = TextInputEditText(context).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                // Caps the promo code at 50 characters.
                filters = arrayOf(InputFilter.LengthFilter(50))
            }
            promoEdit = edit
            addView(edit)
        }
        // Placed right after the referral field.
        column.addView(promoLayout, column.indexOfChild(binding.layoutReferralCode) + 1)

        // راهنمای کد فروش مستقیم؛ دکمه، کد را در فیلد کد بازاریاب می‌گذارد.
        val saleText = TextView(this).apply {
            textSize = 13f
            setLineSpacing(0f, 1.3f)
            setTextColor(ContextCompat.getColor(this@PurchaseActivity, R.color.asa_text_secondary))
        }
        val useCode = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "استفاده از این کد"
            setOnClickListener {
                // Does nothing until a catalog load has supplied a non-empty code; the cursor is
                // then moved to the end of the pasted code.
                if (directSaleCode.isNotEmpty()) {
                    binding.editReferralCode.setText(directSaleCode)
                    binding.editReferralCode.setSelection(directSaleCode.length)
                }
            }
        }
        val saleBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6) }
            addView(saleText)
            addView(
                useCode,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // Also inserted right after the referral field, ahead of promoLayout added earlier, giving
        // the order: referral field, sale hint, promo field.
        column.addView(saleBox, column.indexOfChild(binding.layoutReferralCode) + 1)
        directSaleBox = saleBox
        directSaleText = saleText
    }

    /**
     * Width 0 with weight 1 splits the bar evenly between the two buttons. A tap records the
     * choice, re-renders so the checked states swap, and reloads plans because the renew and
     * upgrade lists differ.
     */
    private fun choiceButton(
        dp: (Int) -> Int, text: String, renew: Boolean,
    ) = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        this.text = text
        isCheckable = true
        textSize = 12f
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = dp(6)
        }
        setOnClickListener {
            chosenRenew = renew
            renderMode()
            loadPlans()
        }
    }

    /** راهنمای فروش مستقیم فقط وقتی دیده می‌شود که فیلد کد بازاریاب هم نمایان باشد. */
    private fun updateDirectSale() {
        // Must run after layoutReferralCode's visibility is set, because the box shows only when
        // PurchaseModes gives a hint and that field is visible; renderMode and loadPlans both call
        // it in that order.
        val hint = PurchaseModes.directSaleHint(mode, directSaleCode)
        directSaleText?.text = hint ?: ""
        directSaleBox?.visibility =
            if (hint != null && binding.layoutReferralCode.visibility == View.VISIBLE) View.VISIBLE
            else View.GONE
    }

    // region حالت خرید
    private fun loadState() {
        // Without a stored key no license actions are fetched, and the screen goes straight to a
        // new purchase.
        if (!hasKey) {
            mode = PurchaseModes.Mode.NEW_PURCHASE
            renderMode()
            loadPlans()
            return
        }
        binding.progressPlans.visibility = View.VISIBLE
        binding.textPurchaseError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // loadActions runs on the IO dispatcher and may return null; PurchaseModes.mode
                // then decides the mode from it together with hasKey.
                val st = withContext(Dispatchers.IO) { loadActions(this@PurchaseActivity) }
                actions = st
                st?.cashDiscountPercent?.let { cashPercent = it }
                mode = PurchaseModes.mode(hasKey, st)
                renderMode()
                loadPlans()
            } catch (e: Exception) {
                binding.progressPlans.visibility = View.GONE
                showError(LicenseActionsClient.friendly(e))
            }
        }
    }

    /**
     * Sets the titles, choice bar, referral and hint visibility, the cash button label and the
     * mode-specific block. In plan-buying modes it leaves the pay button as loadPlans or a card
     * tap left it.
     */
    private fun renderMode() {
        val newTitle = PurchaseModes.title(mode)
        TopBar.install(this, newTitle, showBack = true)
        title = newTitle

        // The choice bar appears only in RENEW_OR_UPGRADE, and the checked states of its two
        // buttons follow chosenRenew.
        choiceBar?.visibility = if (mode == PurchaseModes.Mode.RENEW_OR_UPGRADE) View.VISIBLE else View.GONE
        (choiceBar?.getChildAt(0) as? MaterialButton)?.isChecked = chosenRenew
        (choiceBar?.getChildAt(1) as? MaterialButton)?.isChecked = !chosenRenew

        binding.layoutReferralCode.visibility =
            if (PurchaseModes.showReferral(mode)) View.VISIBLE else View.GONE
        updateDirectSale()

        binding.buttonModeCash.text = PersianDigits.of(cashPercent) + "٪ تخفیف)"

        // Installment and nothing-to-do modes hide the plan list, payment options, promo field and
        // terms; other modes show the list and leave the payment-mode row to loadPlans.
        when (mode) {
            PurchaseModes.Mode.PAY_INSTALLMENT -> {
                val inst = actions?.installment
                infoText?.run {
                    visibility = View.VISIBLE
                    text = if (inst == null)
                        "قسطی برای پرداخت نیست."
                    else {
                        // Only the first ten characters of dueAt are shown, and a blank value
                        // drops the due part entirely.
                        val due = if (inst.dueAt.isNotBlank()) "، سررسید ${inst.dueAt.take(10)}" else ""
                        val pen = if (inst.overdue)
                            "\nمهلت پرداخت گذشته است؛ با پرداخت، لایسنس دوباره فعال می‌شود." else ""
                        "${PersianDigits.of(inst.number)} به مبلغ " +
                            "${toman(inst.amountToman)}$due$pen" +
                            "\n\nتا پرداخت این قسط، ارتقا یا تمدید ممکن نیست."
                    }
                }
                binding.layoutPaymentMode.visibility = View.GONE
                binding.recyclerPlans.visibility = View.GONE
                promoLayout?.visibility = View.GONE
                termsBox?.visibility = View.GONE
                binding.buttonPurchase.text = "پرداخت قسط"
                // With no installment in the actions there is nothing to pay, so the button is
                // hidden.
                binding.buttonPurchase.visibility = if (inst == null) View.GONE else View.VISIBLE
            }
            PurchaseModes.Mode.NOTHING -> {
                infoText?.run {
                    visibility = View.VISIBLE
                    text = PurchaseModes.reasonMessage(actions?.reason, actions?.renewAvailableFrom)
                }
                binding.layoutPaymentMode.visibility = View.GONE
                binding.recyclerPlans.visibility = View.GONE
                promoLayout?.visibility = View.GONE
                termsBox?.visibility = View.GONE
                binding.buttonPurchase.visibility = View.GONE
            }
            else -> {
                infoText?.run {
                    // The info text is shown only for a renewal; in new purchases and upgrades it
                    // is hidden.
                    visibility = if (isRenew) View.VISIBLE else View.GONE
                    if (isRenew) text = "تمدید یک سال به اشتراک فعلی اضافه می‌کند؛ روزهای باقی‌مانده از بین نمی‌رود. می‌توانید همین پلن یا پلن بالاتر را انتخاب کنید."
                }
                binding.recyclerPlans.visibility = View.VISIBLE
                binding.buttonPurchase.text = "پرداخت و فعال‌سازی"
                promoLayout?.visibility =
                    if (PurchaseModes.showPromo(mode)) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Formats with US grouping, converts the digits through PersianDateUtils.toPersianDigits, then
     * swaps each comma for the Arabic thousands separator; for example, 1234567 first becomes
     * "1,234,567".
     */
    internal fun toman(amount: Long): String =
        PersianDateUtils.toPersianDigits(
            NumberFormat.getNumberInstance(Locale.US).format(amount),
        ).replace(',', '٬')

    /**
     * One button serves both flows, and the mode picks between paying the installment and placing
     * a plan order.
     */
    private fun onPrimaryClick() {
        if (mode == PurchaseModes.Mode.PAY_INSTALLMENT) payInstallment() else purchase()
    }

    // endregion

    // region پرداخت قسط
    private fun payInstallment() {
        // Disabled while the request runs to block double submission; the finally block re-enables
        // it on every path, including the early return when no key is stored.
        binding.buttonPurchase.isEnabled = false
        binding.progressPlans.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val key = currentLicenseKey ?: return@launch
                val response = withContext(Dispatchers.IO) { payInstallmentRequest(this@PurchaseActivity, key) }
                // A blank or absent checkout_url leaves installmentStarted false, so onResume will
                // not refresh.
                val url = response.optString("checkout_url", "")
                if (url.isBlank()) {
                    showError("درگاه پرداخت فعلاً در دسترس نیست. لطفاً بعداً تلاش کنید.")
                    return@launch
                }
                // Set before leaving for the browser so that onResume refreshes license state on
                // return.
                installmentStarted = true
                AppLock.expectReturn()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                showError(LicenseActionsClient.friendly(e))
            } finally {
                binding.buttonPurchase.isEnabled = true
                binding.progressPlans.visibility = View.GONE
            }
        }
    }

    /**
     * Re-checks registration, then fetches fresh actions with errors swallowed to null. A null
     * result changes nothing; a result whose mode (hasKey forced true) is not PAY_INSTALLMENT
     * closes the screen with a success toast; otherwise the new actions are stored and rendered.
     */
    private fun refreshAfterInstallment() {
        lifecycleScope.launch {
            LicenseActivation.checkAndRegister(this@PurchaseActivity, registerRevoked = false)
            val st = withContext(Dispatchers.IO) {
                try { refreshActions() } catch (_: Exception) { null }
            }
            // فقط وقتی سرور گفت دیگر قسطی نمانده، اعلان موفقیت بده.
            if (st != null && PurchaseModes.mode(true, st) != PurchaseModes.Mode.PAY_INSTALLMENT) {
                Toast.makeText(this@PurchaseActivity,
                    "پرداخت قسط ثبت شد.", Toast.LENGTH_LONG).show()
                finish()
            } else if (st != null) {
                actions = st
                renderMode()
            }
        }
    }

    // endregion

    private fun loadPlans() {
        // Modes without a plan list stop here and just clear the spinner.
        if (mode == PurchaseModes.Mode.PAY_INSTALLMENT || mode == PurchaseModes.Mode.NOTHING) {
            binding.progressPlans.visibility = View.GONE
            return
        }
        binding.progressPlans.visibility = View.VISIBLE
        binding.textPurchaseError.visibility = View.GONE
        // Clears any selection and hides the pay button and terms, so they reappear only after a
        // card in the new list is tapped.
        selectedPlan = null
        binding.buttonPurchase.visibility = View.GONE
        termsBox?.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val json = withContext(Dispatchers.IO) { loadCatalog(this@PurchaseActivity) }
                // Catalog values override earlier ones: the discount falls back to its current
                // value, and the direct-sale code passes through
                // PurchaseModes.cleanDirectSaleCode.
                cashPercent = json.optInt("cash_discount_percent", cashPercent)
                directSaleCode = PurchaseModes.cleanDirectSaleCode(json.optString("direct_sale_code", ""))
                binding.buttonModeCash.text = PersianDigits.of(cashPercent) + "٪ تخفیف)"
                // getJSONArray and getString throw on missing keys, which lands in the catch below
                // with the generic connection message.
                val arr = json.getJSONArray("plans")
                val result = mutableListOf<PlanInfo>()
                for (i in 0 until arr.length()) {
                    val p = arr.getJSONObject(i)
                    // The FREE plan is never offered for purchase.
                    if (p.getString("code") == "FREE") continue
                    val prices = p.getJSONObject("prices")
                    val ent = p.optJSONObject("entitlements")
                    val features = mutableMapOf<String, String>()
                    if (ent != null) {
                        val keys = ent.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            // Every entitlement value is stored as a string via optString, so
                            // booleans become "true" or "false" and numbers their decimal text,
                            // for PlanAdapter to interpret.
                            features[k] = ent.optString(k, "")
                        }
                    }
                    result.add(
                        PlanInfo(
                            code = p.getString("code"),
                            name = p.getString("name"),
                            description = p.optString("description", ""),
                            annualPrice = prices.optLong("ANNUAL", 0),
                            perpetualPrice = prices.optLong("PERPETUAL", 0),
                            entitlements = features,
                        ),
                    )
                }
                val data = when {
                    // تمدید: فقط پلن‌هایی که سرور برای تمدید مجاز دانسته
                    isRenew -> {
                        val allowed = actions?.renewPlans
                            ?.map { it.code }?.toSet() ?: emptySet()
                        result.filter { it.code in allowed }
                    }
                    // ارتقا: هر پلن با پیش‌فاکتور ارتقا
                    isUpgrade -> withContext(Dispatchers.IO) {
                        upgradeQuotes(this@PurchaseActivity, result)
                    }
                    else -> result
                }
                plans = data
                adapter.submit(plans)
                binding.progressPlans.visibility = View.GONE

                // An empty list shows the error and leaves the payment row and notes as they were.
                if (plans.isEmpty()) {
                    showError(
                        if (isUpgrade) "در حال حاضر پلن بالاتری برای ارتقا در دسترس نیست."
                        else "هیچ پلن فعالی یافت نشد.",
                    )
                } else {
                    // Payment options, referral field and note appear only once there is at least
                    // one plan to choose.
                    binding.layoutPaymentMode.visibility = View.VISIBLE
                    binding.layoutReferralCode.visibility =
                        if (PurchaseModes.showReferral(mode)) View.VISIBLE else View.GONE
                    updateDirectSale()
                    binding.textPurchaseNote.visibility = View.VISIBLE
                    val noteGeneral = when {
                        isUpgrade -> "مبلغ پرداختی پلن فعلی‌تان از قیمت پلن جدید کسر شده است."
                        isRenew -> "تمدید به همین کلید لایسنس اضافه می‌شود؛ روی گوشی‌ها چیزی عوض نمی‌شود."
                        else ->
                            "پرداخت از طریق درگاه بانکی امن انجام می‌شود.\n" +
                                "بعد از پرداخت موفق، اشتراک خودکار فعال می‌شود."
                    }
                    // infra_fee may be absent, in which case ContractRules.purchaseNote receives
                    // null.
                    val infra = json.optJSONObject("infra_fee")
                    // سقف ارتقا فقط وقتی که پلن گروهی قابل ارتقا در فهرست باشد
                    val groupUpgradable = !isRenew &&
                        plans.any { it.code == "GROUP" && (isUpgrade || it.perpetualPrice > 0L) }
                    val note = ContractRules.purchaseNote(
                        isNewPurchase = mode == PurchaseModes.Mode.NEW_PURCHASE,
                        offersGroupPerpetual = groupUpgradable,
                        infra = infra,
                        money = this@PurchaseActivity::toman,
                    )
                    // When purchaseNote returns null only the general note is shown; otherwise the
                    // two are joined by a blank line.
                    binding.textPurchaseNote.text =
                        if (note == null) noteGeneral else "$noteGeneral\n\n$note"
                }
            } catch (e: Exception) {
                // Any failure in the block, including parsing and upgrade quotes, ends here with
                // the same connection message.
                binding.progressPlans.visibility = View.GONE
                showError("خطا در دریافت فهرست پلن‌ها. اتصال اینترنت را بررسی کنید.")
            }
        }
    }

    // region شرایط استفاده
    /** box شرایط بین لیست پلن‌ها و دکمه پرداخت، و فقط بعد از انتخاب پلن نمایش داده می‌شود. */
    private fun setupTerms() {
        val d = resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        val ctx = this
        val textColor = ContextCompat.getColor(ctx, R.color.asa_text_primary)
        val secondary = ContextCompat.getColor(ctx, R.color.asa_text_secondary)
        val accent = ContextCompat.getColor(ctx, R.color.asa_accent)

        // Hidden until a card tap; the -1 and -2 layout params are MATCH_PARENT and WRAP_CONTENT.
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE   // فقط بعد از انتخاب پلن
            setPadding(dp(14), dp(12), dp(14), dp(8))
            background = GradientDrawable().apply {
                cornerRadius = 14 * d
                setColor(ContextCompat.getColor(ctx, R.color.asa_surface_elevated))
                setStroke(dp(1), ContextCompat.getColor(ctx, R.color.asa_border))
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(16)
            }
        }

        container.addView(TextView(ctx).apply {
            text = "شرایط استفاده"
            textSize = 15f
            setTextColor(textColor)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })

        termsSummary = TextView(ctx).apply {
            text = "در حال دریافت شرایط…"
            textSize = 12.5f
            setTextColor(secondary)
            setLineSpacing(0f, 1.3f)
            setPadding(0, dp(8), 0, dp(4))
        }
        container.addView(termsSummary)

        container.addView(TextView(ctx).apply {
            text = "مشاهده‌ی متن کامل شرایط"
            textSize = 13f
            setTextColor(accent)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(4), 0, dp(6))
            isClickable = true
            isFocusable = true
            setOnClickListener { showFullTerms() }
        })

        termsCheck = CheckBox(ctx).apply {
            text = "شرایط استفاده را خواندم و می‌پذیرم"
            textSize = 14f
            setTextColor(textColor)
            // Stays disabled until loadTerms succeeds, so purchase cannot pass the terms check
            // before the terms are loaded.
            isEnabled = false
        }
        container.addView(termsCheck)

        termsBox = container
        // قبل از دکمهٔ پرداخت درج می‌شود.
        val column = binding.buttonPurchase.parent as ViewGroup
        // Inserted immediately before the pay button, after the plan list.
        column.addView(container, column.indexOfChild(binding.buttonPurchase))
        loadTerms()
    }

    /**
     * Fetches terms on the IO dispatcher and needs version, full and summary. Any missing key or
     * network failure turns the summary into a tap-to-retry message, and the checkbox stays
     * disabled.
     */
    private fun loadTerms() {
        lifecycleScope.launch {
            try {
                val t = withContext(Dispatchers.IO) {
                    val r = fetchTerms(this@PurchaseActivity)
                    Triple(
                        r.getString("version"),
                        r.getString("full"),
                        r.getJSONArray("summary"),
                    )
                }
                termsVersion = t.first
                termsFull = t.second
                val summary = t.third
                termsSummary?.text = (0 until summary.length())
                    .joinToString("\n") { i ->
                        val pt = summary.getString(i).trim()
                        // Each summary line gets a trailing period unless it already ends with
                        // '.', '؟' or '!'; "No refunds" becomes "No refunds." while a line ending
                        // in '!' is kept as is.
                        if (pt.endsWith("." ) || pt.endsWith("؟") || pt.endsWith("!")) {
                            pt
                        } else {
                            "$pt."
                        }
                    }
                // Drops any retry listener left over from an earlier failure.
                termsSummary?.setOnClickListener(null)
                termsCheck?.isEnabled = true
            } catch (e: Exception) {
                termsSummary?.text =
                    "دریافت شرایط ممکن نشد؛ اتصال اینترنت را بررسی کنید. " +
                        "برای تلاش دوباره، اینجا را لمس کنید."
                termsSummary?.setOnClickListener { loadTerms() }
            }
        }
    }

    private fun showFullTerms() {
        // Nothing opens before the full text has loaded.
        if (termsFull.isBlank()) return
        val d = resources.displayMetrics.density
        val tv = TextView(this).apply {
            text = termsFull
            textSize = 13f
            setLineSpacing(0f, 1.35f)
            setTextColor(ContextCompat.getColor(this@PurchaseActivity, R.color.asa_text_primary))
            val p = (4 * d).toInt()
            setPadding(p, 0, p, 0)
        }
        val scroller = ScrollView(this).apply {
            addView(tv)
            // Height is 60% of the screen, e.g. 1200 px on a 2000 px tall display, so long terms
            // scroll inside the dialog.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.6f).toInt(),
            )
        }
        GlassDialog.showCustom(this, "شرایط استفاده", scroller, "", "", showFullTerms)
    }
    // endregion

    // region اقدام خرید
    private fun purchase(askedLocation: Boolean = false) {
        // Checks run in order: a plan must be selected, the referral code must be non-empty where
        // the referral field applies, and the terms box must be ticked. Each failure shows its own
        // message and stops.
        val plan = selectedPlan ?: run {
            showError("لطفاً یک پلن انتخاب کنید.")
            return
        }
        val referralCode = binding.editReferralCode.text?.toString()?.trim() ?: ""
        if (PurchaseModes.showReferral(mode) && referralCode.isEmpty()) {
            showError("کد بازاریاب اجباری است.")
            return
        }
        val promoCode = promoEdit?.text?.toString()?.trim() ?: ""
        if (termsCheck?.isChecked != true) {
            showError(
                if (termsVersion.isBlank())
                    "شرایط هنوز دریافت نشده؛ اتصال اینترنت را بررسی کنید."
                else "برای ادامه، شرایط استفاده را بخوانید و تیک پذیرش را بزنید.",
            )
            return
        }
        // فقط خرید جدید مکان کارگاه را می‌فرستد؛ مجوز مکان یک بار پرسیده می‌شود.
        if (mode == PurchaseModes.Mode.NEW_PURCHASE &&
            !askedLocation && !WorkshopLocation.hasPermission(this)
        ) {
            // Hands off to the permission request, whose callback calls purchase again with
            // askedLocation true.
            launchLocked(locationPermission, Manifest.permission.ACCESS_COARSE_LOCATION)
            return
        }
        // The button stays disabled until the finally block below, on every outcome.
        binding.buttonPurchase.isEnabled = false
        binding.progressPlans.visibility = View.VISIBLE
        binding.textPurchaseError.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val isNewPurchase = mode == PurchaseModes.Mode.NEW_PURCHASE
                // Only new purchases read the current location; a null result is marked pending
                // through WorkshopLocation.markPending instead of failing the order.
                val location = if (isNewPurchase) WorkshopLocation.current(this@PurchaseActivity) else null

                val body = JSONObject().apply {
                    if (isNewPurchase) {
                        put("province", WorkshopPrefs.getProvince(this@PurchaseActivity))
                        put("city", WorkshopPrefs.getCity(this@PurchaseActivity))
                        put("address", WorkshopPrefs.getAddress(this@PurchaseActivity))
                        if (location != null) {
                            put("latitude", location.latitude)
                            put("longitude", location.longitude)
                            put("accuracy_m", location.accuracy)
                        } else {
                            // مکان در دسترس نبود؛ برای ارسال بعدی علامت‌گذاری می‌شود.
                            WorkshopLocation.markPending(this@PurchaseActivity)
                        }
                    }
                    put("workshop_name", WorkshopPrefs.getWorkshopName(this@PurchaseActivity).ifBlank { "" })
                    put("buyer_mobile", WorkshopPrefs.getMobile(this@PurchaseActivity))
                    WorkshopPrefs.getOwnerName(this@PurchaseActivity).trim()
                        .takeIf { it.isNotEmpty() }
                        ?.let { put("buyer_name", it.take(100)) }
                    put("terms_accepted", true)
                    put("terms_version", termsVersion)
                    put("plan_code", plan.code)
                    // Upgrades order the perpetual term; all other modes order the annual term.
                    put("term_type", if (isUpgrade) "PERPETUAL" else "ANNUAL")
                    put("payment_mode", paymentMode)
                    // The referral code goes only with new purchases, and the promo code only when
                    // one was typed.
                    if (isNewPurchase) put("referral_code", referralCode)
                    if (promoCode.isNotEmpty()) put("promotion_code", promoCode)
                    put("device_fingerprint", DeviceManager.fingerprint(this@PurchaseActivity))
                    // An upgrade names the license it replaces as current_license_key, while a
                    // renewal names the one it extends as license_key.
                    if (isUpgrade) {
                        put("current_license_key", currentLicenseKey)
                    }
                    if (isRenew) put("license_key", currentLicenseKey)
                }

                val response = withContext(Dispatchers.IO) { submitPurchase(this@PurchaseActivity, body) }
                // getString throws when order_id is missing, which reaches the catch. Otherwise
                // the id is kept in memory and saved before any redirect, so onResume can check it
                // after the gateway.
                val oid = response.getString("order_id")
                pendingOrderId = oid
                PendingPurchase.save(this@PurchaseActivity, oid)

                // PAID means no gateway step is needed; the key comes from the response or,
                // failing that, from the stored key, as in a renewal of the same key.
                when (response.optString("status")) {
                    "PAID" -> {
                        // بدون درگاه پرداخت شد؛ کلید یا در پاسخ است یا همان کلید فعلی است.
                        val direct = PurchaseModes.licenseKeyOf(response) ?: currentLicenseKey
                        if (direct.isNullOrBlank()) {
                            showError("سفارش ثبت شد ولی کلید لایسنس نیامد. با پشتیبانی تماس بگیرید.")
                        } else {
                            activateLicense(direct)
                        }
                    }
                    else -> {
                        val url = response.optString("checkout_url", "")
                        if (url.isNotEmpty()) {
                            // Called before handing off to the browser, as in payInstallment.
                            AppLock.expectReturn()
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } else {
                            showError("درگاه پرداخت فعلاً در دسترس نیست. لطفاً بعداً تلاش کنید.")
                        }
                    }
                }
            } catch (e: Exception) {
                showError("${LicenseActionsClient.friendly(e)}")
            } finally {
                binding.buttonPurchase.isEnabled = true
                binding.progressPlans.visibility = View.GONE
            }
        }
    }
    // endregion

    // region پیگیری سفارش در رفت‌وبازگشت از درگاه
    /** وضعیت سفارش معلق پس از بازگشت از درگاه بررسی می‌شود. */
    private fun checkOrderStatus(orderId: String) {
        // Polls on the IO dispatcher; a null outcome leaves the order pending for the next resume.
        // ACTIVATE expects licenseKey to be non-null, CLEAR forgets the order, and KEEP only
        // reports a paid-but-unissued order while keeping it for later checks.
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                PendingPurchase.fetch(this@PurchaseActivity, orderId)
            } ?: return@launch
            when (outcome.next) {
                PendingPurchase.Next.ACTIVATE -> activateLicense(outcome.licenseKey!!)
                PendingPurchase.Next.CLEAR -> {
                    PendingPurchase.clear(this@PurchaseActivity)
                    pendingOrderId = null
                }
                PendingPurchase.Next.KEEP -> if (outcome.status == "PAID")
                    showError("پرداخت ثبت شده ولی لایسنس هنوز صادر نشده. با پشتیبانی تماس بگیرید.")
                else -> Unit
            }
        }
    }

    /** کلید را ذخیره می‌کند و اگر لایسنس تازه‌ای صادر شده باشد رسید را نشان می‌دهد. */
    private fun activateLicense(key: String) {
        // Clears the pending order first so that no later resume polls it again.
        val ctx = this
        PendingPurchase.clear(ctx)
        pendingOrderId = null
        // Compared before setLicenseKey overwrites the stored key, so the toast can tell a
        // same-key renewal from a new key.
        val renewed = currentLicenseKey == key
        LicenseChecker.setLicenseKey(ctx, key)
        Toast.makeText(
            ctx,
            if (renewed) "اشتراک شما به‌روز شد (همان کلید لایسنس)."
            else "اشتراک با موفقیت فعال شد!",
            Toast.LENGTH_LONG,
        ).show()
        // After registration, ReceiptActivity opens only when fetchLicenseReceipt returns
        // non-null; the screen finishes either way.
        lifecycleScope.launch {
            LicenseActivation.checkAndRegister(ctx, registerRevoked = true)
            val fresh = withContext(Dispatchers.IO) { fetchLicenseReceipt(ctx, key) }
            if (fresh != null) startActivity(Intent(ctx, ReceiptActivity::class.java))
            finish()
        }
    }
    // endregion

    private fun showError(msg: String) {
        binding.textPurchaseError.text = msg
        binding.textPurchaseError.visibility = View.VISIBLE
    }

    /** GET به API سرور و برگرداندن پاسخ JSON. */
    internal fun apiGet(path: String): JSONObject {
        // Appends path to the configured base URL, uses 10-second connect and read timeouts, and
        // parses the whole body as one JSON object. The status code is not inspected here, so an
        // error status surfaces as whatever reading inputStream or parsing throws.
        val baseUrl = LicenseChecker.getApiUrl(this)
        val url = URL("$baseUrl$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        ServerHttp.apply(this, conn)
        return conn.inputStream.bufferedReader().use { JSONObject(it.readText()) }
    }

    /** POST با بدنهٔ JSON؛ پاسخ غیر 2xx به ServerError تبدیل می‌شود. */
    internal fun apiPost(path: String, body: JSONObject): JSONObject {
        val baseUrl = LicenseChecker.getApiUrl(this)
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json")
            ServerHttp.apply(this@PurchaseActivity, this)
            doOutput = true
        }
        // Writing the body sends the request before responseCode is read below.
        conn.outputStream.write(body.toString().toByteArray(Charsets.UTF_8))
        // Success bodies come from inputStream and other statuses from errorStream; either is read
        // fully as text.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val text = stream.bufferedReader().use { it.readText() }
        if (conn.responseCode !in 200..299) {
            // The server's detail field becomes the error message; a non-JSON or detail-less body
            // falls back to HTTP_ plus the code, e.g. HTTP_503 for a 503.
            val detail = try {
                JSONObject(text).optString("detail", "")
            } catch (_: Exception) { "" }
            throw LicenseActionsClient.ServerError(detail.ifBlank { "HTTP_${conn.responseCode}" }, conn.responseCode)
        }
        return JSONObject(text)
    }

    /**
     * A plan as parsed from the catalog; as a data class it compares by value, which PlanAdapter
     * uses to match selectedPlan against each item.
     */
    data class PlanInfo(
        val code: String,
        val name: String,
        val description: String,
        val annualPrice: Long,
        val perpetualPrice: Long,
        val entitlements: Map<String, String> = emptyMap(),
        val upgradeQuote: UpgradeQuote? = null,
    )

    /**
     * Upgrade price after subtracting creditToman for the current plan; a zero credit shows the
     * full-price note instead.
     */
    data class UpgradeQuote(val finalPriceToman: Long, val creditToman: Long)

    private inner class PlanAdapter : RecyclerView.Adapter<PlanAdapter.VH>() {
        private var items: List<PlanInfo> = emptyList()
        /**
         * Replaces the list and redraws every row.
         */
        fun submit(list: List<PlanInfo>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_plan_card, parent, false)
            return VH(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val item = items[position]
            h.name.text = item.name
            h.desc.text = item.description
            h.card.isChecked = selectedPlan == item
            // The selected card gets a 2 dp stroke in the accent color and others 1 dp in the
            // border color; with density 3 that is 6 px and 3 px.
            h.card.strokeWidth = ((if (selectedPlan == item) 2f else 1f) *
                resources.displayMetrics.density).toInt()
            h.card.strokeColor = getColor(
                if (selectedPlan == item) R.color.asa_accent else R.color.asa_border,
            )

            val format = NumberFormat.getNumberInstance(Locale.US)
            fun Long.tomanText() = PersianDateUtils.toPersianDigits(format.format(this))
                .replace(',', '٬')
            // Pricing picks one of three branches: a server upgrade quote wins regardless of
            // paymentMode; otherwise a cash price from PurchaseModes.cashPrice is shown with the
            // full price beside it; otherwise the installment split is shown.
            if (item.upgradeQuote != null) {
                h.price.text = item.upgradeQuote.finalPriceToman.tomanText()
                h.priceNote.visibility = View.VISIBLE
                h.priceNote.text = if (item.upgradeQuote.creditToman > 0)
                    "${item.upgradeQuote.creditToman.tomanText()} بابت پلن فعلی‌تان کسر شده است"
                else "قیمت کامل پلن (پلن فعلی‌تان اعتباری نداشت)"
            } else if (paymentMode == "CASH") {
                val cash = PurchaseModes.cashPrice(item.annualPrice, cashPercent)
                h.price.text = (if (isRenew) "تمدید سالانه: " else "سالانه: ") + cash.tomanText()
                h.priceNote.visibility = View.VISIBLE
                h.priceNote.text = "${PersianDigits.of(cashPercent)}٪ تخفیف پرداخت نقدی " +
                    "(قیمت کامل: ${item.annualPrice.tomanText()})"
            } else {
                // The integer half of the annual price is paid today and the rest within 90 days;
                // 1,000,001 gives 500,000 now and 500,001 later, so an odd unit falls on the
                // second payment.
                val down = item.annualPrice / 2
                h.price.text = "سالانه: ${item.annualPrice.tomanText()}"
                h.priceNote.visibility = View.VISIBLE
                h.priceNote.text = "قسطی، بدون تخفیف: ${down.tomanText()} امروز و " +
                    "${(item.annualPrice - down).tomanText()} تا ۹۰ روز دیگر"
            }

            // نمایش قابلیت‌ها
            h.entitlementsBox.removeAllViews()
            // کلیدهای ناشناخته و مقادیر عددی نامعتبر نمایش داده نمی‌شوند
            for ((key, value) in item.entitlements) {
                val line: String? = when {
                    value == "true" -> {
                        val featureName = entitlementLabels[key] ?: key
                        featureName
                    }
                    value == "false" -> {
                        val featureName = (entitlementLabels[key] ?: key)
                        featureName
                    }
                    // Numeric keys: a non-number is skipped, a negative number reads as unlimited,
                    // and others show in Persian digits; "-1" gives the unlimited label while "5"
                    // shows the label with 5.
                    key in numericEntitlements -> {
                        val label = numericEntitlements.getValue(key)
                        val num = value.toLongOrNull()
                        if (num == null) null
                        else if (num < 0) "$label: نامحدود"
                        else "$label: ${PersianDateUtils.toPersianDigits(num.toString())}"
                    }
                    else -> null
                }
                if (line != null) {
                    val tv = TextView(this@PurchaseActivity).apply {
                        text = line
                        textSize = 12f
                        setTextColor(getColor(
                            if (line.startsWith("")) R.color.asa_text_secondary else R.color.asa_text_primary
                        ))
                        setPadding(0, 2, 0, 2)
                    }
                    h.entitlementsBox.addView(tv)
                }
            }

            // دکمه باز/بستن قابلیت‌ها
            h.toggleEntitlements.setOnClickListener {
                val isVisible = h.entitlementsBox.visibility == View.VISIBLE
                h.entitlementsBox.visibility = if (isVisible) View.GONE else View.VISIBLE
                h.toggleEntitlements.text = if (isVisible) "مشاهده امکانات ▾" else "پنهان‌کردن امکانات ▴"
            }
            // A tap selects this item, reveals the terms box and pay button, and rebinds every row
            // so the highlight moves to the new selection.
            h.card.setOnClickListener {
                selectedPlan = item
                termsBox?.visibility = View.VISIBLE
                binding.buttonPurchase.visibility = View.VISIBLE
                notifyDataSetChanged()
            }
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The inflated card layout's root must be a MaterialCardView, since it is cast
             * directly.
             */
            val card: MaterialCardView = v as MaterialCardView
            val name: TextView = itemView.findViewById(R.id.textPlanName)
            val desc: TextView = itemView.findViewById(R.id.textPlanDescription)
            val price: TextView = itemView.findViewById(R.id.textPlanPrice)
            val priceNote: TextView = itemView.findViewById(R.id.textPlanPriceNote)
            val toggleEntitlements: TextView = itemView.findViewById(R.id.textToggleEntitlements)
            val entitlementsBox: LinearLayout = itemView.findViewById(R.id.layoutEntitlements)
        }
    }
}
