/*
 * Runs the home screen, which shows a live work feed, today's counters, a subscription card and
 * quick-access tiles, plus a series of one-time prompts. onCreate sends unfinished setups to the
 * wizard, then wires the views and observes view-model LiveData. The feed merges today's active
 * appointments with dashboard intakes and is rebuilt whenever either source emits. Each onResume
 * refreshes the card and tries the prompts in a fixed order; each must win the shared prompt gate,
 * and promptShown allows at most one per resume. It also checks for a pending purchase and
 * refreshes the license before chaining the license and terms notices.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.dordabex.customermanager.databinding.ActivityDashboardBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main dashboard: unified live feed (today appointments + active intakes),
 * key counters, quick access to common operations, and a dynamic poster
 * slider. Supports pull-to-refresh to trigger a manual sync and reload from
 * the local database.
 */
class DashboardActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the setup check passes. When onCreate finishes early it
     * stays unset, which is why onResume checks ::binding.isInitialized before it runs the prompts
     * and the header update.
     */
    internal lateinit var binding: ActivityDashboardBinding
    private lateinit var viewModel: CustomerViewModel
    private lateinit var feedAdapter: DashboardFeedAdapter

    /**
     * This list and activeIntakes hold the latest LiveData snapshots. rebuildFeed reads both, so
     * each observer stores its list before it calls rebuildFeed.
     */
    private var todaysAppointments: List<Appointment> = emptyList()
    private var activeIntakes: List<Intake> = emptyList()
    /**
     * Filled by the allCustomers observer. pickCustomerThenOpen builds its labels from this list
     * and maps a pick back by position, so the labels and the lookup must come from the same list.
     */
    private var allCustomersCache: List<Customer> = emptyList()

    /** یک pop‑up در هر onResume؛ فقط بین پاپ‌آپ‌ها تداخل نداشته باشند. */
    private var promptShown = false

    /**
     * The result callback is empty, so the outcome of the notification request is never acted on.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Only a grant triggers the location send, which runs in a lifecycle-bound coroutine. A denial
     * does nothing further.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) lifecycleScope.launch { WorkshopLocation.sendForLicense(this@DashboardActivity) }
    }

    /**
     * On denial, no SIM choice is stored and only a toast explains that the phone's default SIM
     * will be used.
     */
    private val simPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // با مجوز READ_PHONE_STATE انتخاب‌گر سیم‌کارت نشان داده می‌شود.
        if (granted) showFirstSimChoice()
        else android.widget.Toast.makeText(
            this,
            "بدون مجوز وضعیت تلفن، سیم پیش‌فرض گوشی استفاده می‌شود؛ " +
                "از تنظیمات قابل تغییر است",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }

    /** مالک گیت پاپ‌آپ‌ها برای همین نمونه از صفحه. */
    private val promptOwner: String
        get() = "Dashboard@" + System.identityHashCode(this)

    /**
     * Refreshes the gate state, then tries to take the gate at ONE_TIME priority under this
     * screen's owner key. The holder string is the label that later release calls must match
     * exactly. A false result means another prompt holds the gate, and the caller must skip its
     * own dialog.
     */
    private fun acquireOneTime(holder: String): Boolean {
        UpdateManager.refreshGateState(this)
        return UpdateManager.promptGate.tryAcquire(promptOwner, holder, PromptGate.Priority.ONE_TIME)
    }

    /**
     * Hooks the release to dismissal, so the holder is freed however the dialog closes: by
     * confirm, by cancel or by back.
     */
    private fun releaseOnDismiss(dialog: Dialog, holder: String) {
        dialog.setOnDismissListener { UpdateManager.promptGate.release(holder) }
    }

    /** آزاد کردن گیت پاپ‌آپ‌هایی که این صفحه گرفته است. */
    override fun onDestroy() {
        // Drops every hold taken under this instance's owner key. This covers dialogs that go away
        // with the activity without their dismiss listener having run.
        UpdateManager.promptGate.releaseOwner(promptOwner)
        super.onDestroy()
    }

    /**
     * Shows at most one server-side garage message, and contacts the server at most once every 30
     * minutes per device.
     */
    private fun maybeShowGarageMessage() {
        val prefs = getSharedPreferences("garage_messages", MODE_PRIVATE)
        val now = System.currentTimeMillis()

        val lastFetch = prefs.getLong("last_fetch", 0)
        // 30 * 60 * 1000 = 1,800,000 ms. A missing key reads as 0, so the first call always passes
        // this check.
        if (now - lastFetch < 30 * 60 * 1000) return

        // The timestamp is saved before the fetch starts, so resumes in quick succession do not
        // start parallel fetches. It is reset to 0 below only when a fetched message could not be
        // shown.
        prefs.edit().putLong("last_fetch", now).apply()

        // The fetch runs on the IO dispatcher. A null result ends the coroutine and keeps the new
        // timestamp, so the next attempt waits the full 30 minutes.
        lifecycleScope.launch {
            val msg = withContext(Dispatchers.IO) {
                fetchGarageMessage()
            } ?: return@launch

            // The fetch can outlive the screen, so the activity is rechecked first. This prompt
            // depends only on the gate and neither reads nor sets promptShown.
            if (!isFinishing && !isDestroyed && acquireOneTime("garage_msg")) {
                // Whether the message is a promo decides the button labels and whether confirming
                // turns promos off.
                val promo = CentralRules.isPromo(msg)
                GlassDialog.showConfirm(
                    this@DashboardActivity,
                    title = msg.title,
                    message = msg.body + (msg.sponsor?.let { "\n\nبا حمایت $it" } ?: ""),
                    confirmText = if (promo) "دیگر تبلیغ نشان نده" else "متوجه شدم",
                    cancelText = if (promo) "باشه" else "بستن"
                ) {
                    // The confirm action does something only for promos. For plain messages,
                    // confirming just closes the dialog.
                    GarageDismissAction(promo, this@DashboardActivity)()
                }.setOnDismissListener {
                    // Runs on every close. It frees the gate and records the message id as
                    // dismissed.
                    UpdateManager.promptGate.release("garage_msg")
                    GarageMessageStore.dismiss(this@DashboardActivity, msg.id)
                }
                // Skips the reset below. A shown message keeps the fresh timestamp.
                return@launch
            }
            // نمایش ممکن نبود: دفعه بعد دوباره تلاش شود
            prefs.edit().putLong("last_fetch", 0).apply()
        }
    }

    /** پیشنهاد روشن کردن شناسه تماس‌گیرنده — فقط اعضای گروه */
    private fun maybeAskCallerId() {
        // Every prompt method starts with this check, so only the first prompt that passes shows
        // during one resume.
        if (promptShown) return
        // Asks only group members who have not yet enabled caller ID, only on API 29 and above,
        // and only when the plan allows the CALLER_ID feature.
        if (!RoleGuard.inGroup(this) || CallScreeningPrefs.isEnabled(this)) return
        if (Build.VERSION.SDK_INT < 29) return
        if (!EntitlementManager.isFeatureAllowed(this, EntitlementManager.Feature.CALLER_ID)) return
        val prefs = getSharedPreferences("group_sync", MODE_PRIVATE)
        // The question is asked at most once per install, tracked in the group_sync preferences.
        if (prefs.getBoolean("caller_id_asked", false)) return
        if (!acquireOneTime("caller_id")) return
        // The flag is stored before the dialog shows, so choosing "later" or closing the dialog
        // still prevents it from being asked again here.
        prefs.edit().putBoolean("caller_id_asked", true).apply()
        promptShown = true
        // Confirming opens CallerIdSetupActivity. Any close releases the "caller_id" holder.
        releaseOnDismiss(
            GlassDialog.showConfirm(
                this,
                title = "شناسه تماس‌گیرنده",
                message = "وقتی مشتری زنگ می‌زند، نام و خودروی او روی صفحه نمایش داده شود؟\n\n" +
                    "(بعداً هم از «حساب و اعضای تعمیرگاه» قابل روشن کردن است.)",
                confirmText = "روشن کن",
                cancelText = "بعداً"
            ) { startActivity(Intent(this, CallerIdSetupActivity::class.java)) },
            "caller_id"
        )
    }

    // --- انتخاب سیم‌کارت برای پیامک ---

    /** سؤال بار اول: فقط اگر هنوز هرگز نپرسیده‌ایم و انتخابی ذخیره نکرده (قاعده محض). */
    private fun maybeAskFirstSim() {
        if (promptShown) return
        // The decision is delegated to SimChoiceRules, using the asked flag, the stored choice,
        // the number of phone slots and whether messages are sent directly.
        if (!SimChoiceRules.shouldAskFirstTime(
                asked = SmsGateway.firstTimeAsked(this),
                choice = SmsGateway.getSimChoice(this),
                phoneSlots = SmsGateway.phoneSlots(this),
                sendsDirectly = SmsGateway.sendsDirectly(this)
            )
        ) return
        // The gate is taken before the asked flag is stored. If the gate is busy, the question
        // stays pending for a later resume.
        if (!acquireOneTime("first_sim")) return
        // Marked as asked before the dialog shows, so this first-time question appears only once
        // even if it is dismissed.
        SmsGateway.markFirstTimeAsked(this)
        promptShown = true
        releaseOnDismiss(
            GlassDialog.showConfirm(
                this,
                title = "سیم‌کارت ارسال پیامک",
                message = "این گوشی دو جای سیم‌کارت دارد. پیامک‌های مشتریان از کدام سیم‌کارت " +
                    "فرستاده شود؟\n\n" +
                    "اگر «خودکار» بماند، همان سیم پیش‌فرض گوشی استفاده می‌شود. " +
                    "بعداً هم از تنظیمات ← «سیم‌کارت ارسال پیامک» قابل تغییر است.",
                confirmText = "انتخاب سیم‌کارت",
                cancelText = "خودکار بماند"
            ) {
                // مجوز وضعیت تلفن (برای دیدن نشانِ سیم‌کارت‌ها) — بعد همان انتخاب‌گر
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) showFirstSimChoice()
                else simPermission.launchLocked(Manifest.permission.READ_PHONE_STATE)
            },
            "first_sim"
        )
    }

    /** انتخاب سیم‌کارت ارسال از بین سیم‌کارت‌های فعال. */
    private fun showFirstSimChoice() {
        // The active SIMs are read again at pick time. With fewer than two there is nothing to
        // choose, so only a toast shows and no choice is saved.
        val sims = SmsGateway.activeSims(this)
        if (sims.size < 2) {
            android.widget.Toast.makeText(
                this, "فقط یک سیم‌کارت فعال است؛ پیامک از همان فرستاده می‌شود",
                android.widget.Toast.LENGTH_LONG
            ).show()
            return
        }
        // opts pairs each stored value with its label. Only the labels are shown, and the picked
        // label is mapped back to its pair by index.
        val opts = SimChoiceRules.options(sims)
        val secondarySubtitle = opts.map { (_, label) -> label }
        // The stored choice is turned into its label so the dialog can preselect it.
        val current = SimChoiceRules.label(SmsGateway.getSimChoice(this), sims)
        GlassDialog.showSingleSelect(
            this, "سیم‌کارت ارسال پیامک",
            items = secondarySubtitle,
            selectedItem = current,
            cancelable = false,
            onSelected = FirstSimChoice(secondarySubtitle, this, opts),
        )
    }

    /** اختلاف مشخصات تعمیرگاه با سرور — فقط مالک تصمیم می‌گیرد. */
    private fun maybeAskProfileConflict() {
        // Only the workspace owner is asked, and only when SyncPrefs holds a profile conflict.
        if (promptShown) return
        if (!WorkspacePrefs.isOwner(this)) return
        // An empty conflict value means the local and server profiles agree, so there is nothing
        // to ask.
        val conflict = SyncPrefs.profileConflict(this)
        if (conflict.isEmpty()) return
        if (!acquireOneTime("profile_conflict")) return
        promptShown = true
        val workshopName = WorkshopPrefs.getWorkshopName(this)
        // These option strings double as the match keys in the when below. The third option
        // matches no branch, so it leaves the conflict stored and it is asked again on a later
        // resume.
        val useServer = "مشخصات سرور را روی این گوشی بگذار («" +
            WorkshopProfileSync.serverNameOf(conflict) + "»)"
        val pushLocal = "مشخصات این گوشی را به سرور بفرست («" + workshopName + "»)"
        // cancelable = false keeps the user in the dialog until one of the three options is
        // picked.
        val options = listOf(useServer, pushLocal, "بعداً تصمیم می‌گیرم")
        releaseOnDismiss(
            GlassDialog.showSingleSelect(
                this, "مشخصات تعمیرگاه با سرور فرق دارد",
                items = options,
                cancelable = false,
                onSelected = ProfileConflictChoice(useServer, this, conflict, pushLocal),
            ),
            "profile_conflict"
        )
    }

    /** فرصت دوم برای ثبت موقعیت تقریبی تعمیرگاه. */
    private fun maybeAskWorkshopLocation() {
        if (promptShown) return
        // WorkshopLocation.secondChanceDue decides whether the second location request is due.
        if (!WorkshopLocation.secondChanceDue(this)) return
        if (!acquireOneTime("location")) return
        promptShown = true
        // Marked before branching, so both the silent path and the dialog path count as the second
        // ask.
        WorkshopLocation.markSecondAsked(this)
        if (WorkshopLocation.hasPermission(this)) {
            // مجوز از قبل هست: بی‌صدا ارسال کن
            lifecycleScope.launch { WorkshopLocation.sendForLicense(this@DashboardActivity) }
            // The silent path shows no dialog, so the gate is released here. promptShown stays
            // true, so no other prompt runs on this resume.
            UpdateManager.promptGate.release("location")
            return
        }
        releaseOnDismiss(
            GlassDialog.showConfirm(
                this,
                title = "ثبت موقعیت تعمیرگاه",
                message = "برای پشتیبانی سریع‌تر و دسترسی نزدیک‌ترین نماینده، موقعیت تقریبی تعمیرگاه یک بار ثبت شود؟",
                confirmText = "ثبت موقعیت",
                cancelText = "نه، ممنون"
            ) { locationPermission.launchLocked(Manifest.permission.ACCESS_COARSE_LOCATION) },
            "location"
        )
    }

    /**
     * Called first in onResume, right after promptShown is reset, so unlike the later prompts it
     * does not check that flag.
     */
    private fun maybeAskBatteryExemption() {
        if (!RoleGuard.inGroup(this)) return
        val prefs = getSharedPreferences("group_sync", MODE_PRIVATE)
        if (prefs.getBoolean("battery_asked", false)) return
        // If the PowerManager service is unavailable, nothing is asked.
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        if (!acquireOneTime("battery")) return
        // Persisted before the dialog shows, so this prompt appears at most once whatever the user
        // answers.
        prefs.edit().putBoolean("battery_asked", true).apply()
        promptShown = true
        releaseOnDismiss(
            GlassDialog.showConfirm(
                this,
                title = "دریافت اعلان‌ها وقتی برنامه بسته است",
                message = "برای اینکه نوبت، پذیرش و تحویل خودروی بقیه‌ی اعضا حتی وقتی برنامه بسته است به شما برسد، اجازه دهید برنامه از «بهینه‌سازی باتری» خارج شود.\n\nدر گوشی‌های شیائومی، از تنظیمات برنامه گزینه‌ی «شروع خودکار» (Autostart) را هم روشن کنید.",
                confirmText = "اجازه می‌دهم",
                cancelText = "بعداً"
            ) {
                // Called before leaving for a system settings screen.
                AppLock.expectReturn()
                try {
                    @Suppress("BatteryLife")
                    startActivity(
                        Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (_: Exception) {
                    // Fallback for when the direct exemption request cannot be started: it opens
                    // the general battery optimization settings list instead.
                    try { startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                    catch (_: Exception) { /* بعضی ROMها دارند، بعضی ندارند */ }
                }
            },
            "battery"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // اگر Setup Wizard هنوز انجام نشده، به آنجا بفرست
        // نقش محدود در پلن گروهی از این مرحله رد می‌شود
        if (!WorkshopPrefs.isSetupDone(this) && !(RoleGuard.isGroupPlan(this) && RoleGuard.isLimited(this))) {
            // Finishing and returning here skips all view setup, which leaves binding
            // uninitialized for the rest of this instance's life.
            startActivity(Intent(this, SetupWizardActivity::class.java))
            finish()
            return
        }

        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPullToRefresh()
        // اگر Intent درخواست کرده باشد، صفحه اشتراک باز می‌شود.
        if (savedInstanceState == null && intent.getBooleanExtra("open_subscription", false)) {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }

        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launchLocked(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Created before the setup calls below, because setupFeed, setupStatCards and the
        // allCustomers observer all read LiveData from it.
        viewModel = ViewModelProvider(this)[CustomerViewModel::class.java]

        // Bottom Navigation
        BottomNavHelper.setup(this, BottomNavTab.DASHBOARD)

        // Each of these setup calls needs binding. setupFeed and setupStatCards also need
        // viewModel and register observers tied to this activity.
        setupHeader()
        setupSubscriptionCard()
        setupPosterIndicator()
        setupFeed()
        setupStatCards()
        setupQuickAccess()
        setupReportBanners()

        // فهرست مشتریان برای انتخاب‌گر دسترسی سریع
        viewModel.allCustomers.observe(this) { allCustomersCache = it }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume, so changes to the license or plan made on other screens show
        // up here.
        updateSubscriptionCard()

        // ریست گِیت pop‑up برای جریان بعدی
        promptShown = false

        // هر pop‑up خودش گیت را می‌گیرد؛ اگر اشغال باشد، رد می‌شود.
        if (::binding.isInitialized) {
            // The call order sets the priority: the first method that passes its checks and takes
            // the gate sets promptShown and blocks the rest. The garage message goes last and
            // depends only on the gate.
            maybeAskBatteryExemption()
            maybeAskWorkshopLocation()
            maybeAskProfileConflict()
            maybeAskCallerId()
            maybeAskFirstSim()
            maybeShowGarageMessage()
        }

        // به‌روزرسانی نام تعمیرگاه در سربرگ
        if (::binding.isInitialized) {
            // The workshop name is read again on every resume, not only once in setupHeader.
            binding.textWorkshopName.text = WorkshopPrefs.getWorkshopName(this)
        }

        // پرداختِ سفارش‌محور در ذخیره‌گاه گوشی می‌ماند: اگر سفارشِ ثبت‌شده
        // هنوز پرداخت/تحویل نشده، همین‌جا نتیجه را می‌پرسیم.
        PendingPurchase.orderId(this)?.let { orderId ->
            lifecycleScope.launch {
                val outcome = withContext(Dispatchers.IO) {
                    fetchPendingOutcome(orderId)
                } ?: return@launch

                // ACTIVATE stores the license key and registers it. CLEAR drops the pending
                // record. Any other outcome keeps the order so it is checked again on the next
                // resume.
                when (outcome.next) {
                    PendingPurchase.Next.ACTIVATE -> {
                        PendingPurchase.clear(this@DashboardActivity)
                        LicenseChecker.setLicenseKey(this@DashboardActivity, outcome.licenseKey!!)
                        try {
                            // Registration errors are swallowed, so the card still refreshes and
                            // the success toast still appears.
                            LicenseActivation.checkAndRegister(this@DashboardActivity, registerRevoked = false)
                        } catch (_: Exception) {}
                    }
                    PendingPurchase.Next.CLEAR -> {
                        PendingPurchase.clear(this@DashboardActivity)
                        return@launch
                    }
                    else -> return@launch
                }
                updateSubscriptionCard()
                android.widget.Toast.makeText(
                    this@DashboardActivity, "خرید شما تأیید شد و اشتراک فعال شد",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }

        // اگر لایسنس از قبل ثبت شده، وضعیت را تازه کن و سپس پاپ‌آپ‌ها را نشان بده.
        if (LicenseChecker.hasLicenseKey(this)) {
            lifecycleScope.launch {
                try {
                    // Failures are ignored, and the card then shows the cached status.
                    LicenseActivation.checkAndRegister(this@DashboardActivity, registerRevoked = false)
                } catch (_: Exception) { }
                updateSubscriptionCard()
                // اول پاپ‌آپ لایسنس؛ پس از بسته شدن آن، دیالوگ شرط‌ها => بدون تداخل.
                if (!isFinishing && !isDestroyed) {
                    // Runs only after the refresh attempt completes, so the notices are based on
                    // the updated status.
                    showLicensePrompts()
                }
            }
        }
    }

    // اگر پاپ‌آپ لایسنس لازم نباشد، مستقیم شرط‌ها نمایش داده می‌شوند.

    private fun showLicensePrompts() {
        // showIfNeeded receives a gate-acquire lambda and a close callback. The callback releases
        // the gate and then shows the terms prompt, so the two dialogs never overlap. A false
        // return means no license notice was shown, so the terms prompt is shown directly.
        if (isFinishing || isDestroyed) return
        val handled = LicenseNoticeHelper.showIfNeeded(
            this,
            { acquireOneTime("license_notice") },
            {
                UpdateManager.promptGate.release("license_notice")
                showTermsPrompt()
            }
        )
        if (!handled) showTermsPrompt()
    }

    private fun showTermsPrompt() {
        // Same pattern as the license notice: the terms dialog takes its own "terms" holder and
        // releases it when it closes.
        if (isFinishing || isDestroyed) return
        TermsAcceptance.showIfNeeded(
            this,
            { acquireOneTime("terms") },
            { UpdateManager.promptGate.release("terms") }
        )
    }

    /**
     * Every tap on the card opens SubscriptionActivity, and the card's content is filled in right
     * away.
     */
    private fun setupSubscriptionCard() {
        binding.cardSubscription.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        updateSubscriptionCard()
    }

    /** Pull-to-refresh: trigger manual sync then reload local data. */
    private fun setupPullToRefresh() {
        binding.swipeRefresh.setColorSchemeResources(R.color.asa_accent)
        // A sync is started only when a workspace token exists. The local reload runs either way.
        binding.swipeRefresh.setOnRefreshListener {
            // اگر به فضای کاری ابری وصل است، همگام‌سازی را شروع کن
            if (WorkspacePrefs.token(this) != null) {
                SyncWorker.kick(this)
            }
            // سپس داده محلی را دوباره نمایش بده
            lifecycleScope.launch {
                rebuildFeed()
                updateSubscriptionCard()
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Returns whole days left, using Long division that truncates toward zero. Expiry 36 hours
     * away gives 129,600,000 / 86,400,000 = 1; expiry 12 hours ago gives -43,200,000 / 86,400,000
     * = 0.
     */
    private fun daysUntil(expiry: String): Long? {
        // بدون انقضا => null؛ تاریخ 9999-12-31 یعنی بدون انقضا.
        if (expiry.isBlank() || expiry.contains("9999-12-31")) return null
        return try {
            // take(10) keeps only the date part of a longer timestamp, which is parsed as local
            // midnight. Unparseable text throws and yields null.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expiry.take(10)) ?: return null
            (date.time - System.currentTimeMillis()) / 86_400_000L
        } catch (_: Exception) { null }
    }

    private fun updateSubscriptionCard() {
        // Label rules: FREE always reads as the free edition. ACTIVE shows the cached plan name,
        // falling back to the plan code when blank. EXPIRED and SUSPENDED get fixed texts, and any
        // other status shows the plan code.
        val planCode = EntitlementManager.currentPlanCode(this)
        val status = LicenseChecker.getCachedStatus(this)
        binding.textLicenseStatus.text = when (planCode) {
            "FREE" -> "نسخه رایگان"
            else -> if (status == "ACTIVE") {
                LicenseChecker.getCachedPlan(this).ifBlank { planCode }
            } else when (status) {
                "EXPIRED" -> "لایسنس منقضی"
                "SUSPENDED" -> "لایسنس تعلیق"
                else -> planCode
            }
        }
        val days = daysUntil(LicenseChecker.getCachedExpiry(this))
        val deviceBlocked = EntitlementManager.isDeviceBlocked(this)
        val notice = LicenseNoticeHelper.current(this)
        // True only for the two statuses that end use of the license.
        val fixedExpired = status == "EXPIRED" || status == "SUSPENDED"
        // بانر تمدید طبق قواعد RenewalRules.
        val severeLicense = notice?.let { n ->
            RenewalRules.showRenewBanner(n.kind, status, RoleGuard.isLimited(this))
        } ?: false
        // کارت اشتراک: رایگان، منقضی/تعلیق، کمتر از ۱۴ روز، گوشی مسدود یا بانر تمدید.
        val showCard = planCode == "FREE" || fixedExpired ||
            (days != null && days <= 14L) || deviceBlocked || severeLicense
        binding.cardSubscription.visibility = if (showCard) View.VISIBLE else View.GONE
        val row = binding.buttonRenewBanner
        // The renewal row and the "more" text are mutually exclusive: exactly one of the two is
        // visible.
        row.visibility = if (severeLicense) View.VISIBLE else View.GONE
        binding.textLicenseMore.visibility = if (severeLicense) View.GONE else View.VISIBLE
        // The listener is set again on every refresh, replacing the previous one.
        row.setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
        }
        // The first matching case wins: blocked device, then free plan, then the renewal notice,
        // then the day-count bar for zero or more days. Everything else falls to the "ended" text.
        binding.textLicenseDetail.text = when {
            deviceBlocked -> "این گوشی روی لایسنس فعال نیست — برای جزئیات بزنید"
            planCode == "FREE" -> {
                val remaining = EntitlementManager.freeReceptionsRemaining(this)
                // Falls back to 5 when no reception limit is available.
                val limit = EntitlementManager.receptionLimit(this) ?: 5
                "$remaining از $limit پذیرش باقی مانده"
            }
            // notice cannot be null here, because severeLicense is true only when a notice exists.
            // The same holds for the colour below.
            severeLicense -> notice!!.message
            days != null && days >= 0 ->
                RenewalRules.barText(
                    localDaysLeft = days,
                    noticeKind = notice?.kind,
                    noticeDaysLeft = notice?.daysLeft,
                    isLimited = RoleGuard.isLimited(this)
                )
            else -> "اشتراک به پایان رسیده — برای تمدید بزنید"
        }
        binding.textLicenseDetail.setTextColor(
            when {
                severeLicense -> ContextCompat.getColor(
                    this, LicenseNoticeHelper.colorFor(notice!!.severity)
                )
                else -> ContextCompat.getColor(this, R.color.asa_gray_medium)
            }
        )
        binding.textLicenseDetail.maxLines = if (severeLicense) 3 else 2
    }

    /** Header: نام تعمیرگاه */
    private fun setupHeader() {
        binding.textWorkshopName.text = WorkshopPrefs.getWorkshopName(this)
    }

    /** نشانگر صفحه فعلی اسلایدر پوستر */
    private fun setupPosterIndicator() {
        // Only two dots exist. Any slide position other than 0 or 1 leaves both dots inactive.
        binding.dashboardPosterSlider.onSlideChanged = { pos ->
            binding.posterDot1.setBackgroundResource(
                if (pos == 0) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive
            )
            binding.posterDot2.setBackgroundResource(
                if (pos == 1) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive
            )
        }
    }

    /** Unified feed: today appointments (without intake) + dashboard intakes */
    private fun setupFeed() {
        // The adapter starts empty and is filled by rebuildFeed. A tap opens the customer, the
        // quick action opens an order screen chosen by item type and status, and a long press
        // offers deletion.
        feedAdapter = DashboardFeedAdapter(
            emptyList(),
            onClick = { item ->
                startActivity(
                    Intent(this, CustomerDetailActivity::class.java)
                        .putExtra("customer_id", item.customerId)
                )
            },
            onStatusClick = { item ->
                // مقصد از نوع مورد (نوبت/پذیرش) و وضعیت آن تعیین می‌شود.
                OrderNavigation.open(
                    this,
                    dest = OrderStatusRules.destinationFor(
                        isAppointment = item.isAppointment,
                        intakeStatus = item.statusKey.ifEmpty { null }
                    ),
                    refId = item.refId,
                    customerId = item.customerId
                )
            },
            onLongClick = { item -> showDeleteDashboardItemDialog(item) }
        )
        binding.recyclerViewFeed.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewFeed.adapter = feedAdapter

        // Live feed: observe today's appointments and all active intakes
        val (start, end) = todayRange()
        viewModel.getActiveAppointmentsForDay(start, end).observe(this) { appts ->
            todaysAppointments = appts
            rebuildFeed()
        }
        viewModel.getDashboardIntakes(deliveredCutoff()).observe(this) { intakes ->
            activeIntakes = intakes
            rebuildFeed()
        }
    }

    private fun showDeleteDashboardItemDialog(item: DashboardFeedItem) {
        // An appointment is deleted by id after a local confirm. An intake is first loaded, then
        // passed to IntakeDeleteFlow, which handles its own confirmation.
        if (item.isAppointment) {
            // نوبت حذفی، مشتری و خودرو را با خود نمی‌برد —— حذف سبک.
            GlassDialog.showConfirm(
                this,
                title = "حذف نوبت",
                message = "آیا از حذف این نوبت اطمینان دارید؟\n\nفقط همین رکورد حذف می‌شود و مشتری و خودرو حذف نخواهند شد.",
                confirmText = "حذف",
                cancelText = "انصراف"
            ) {
                lifecycleScope.launch { deleteDashboardItem(item) }
            }
        } else {
            // حذف پذیرش از مسیر مشترک IntakeDeleteFlow
            lifecycleScope.launch {
                val db = AppDatabase.getInstance(application)
                // If the intake is no longer in the database, nothing happens.
                db.intakeDao().getById(item.refId)?.let {
                    IntakeDeleteFlow.confirmAndDelete(this@DashboardActivity, it)
                }
            }
        }
    }

    /**
     * Each call launches its own coroutine that reads both snapshot lists when it runs, then
     * replaces the whole adapter list.
     */
    private fun rebuildFeed() {
        lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            val merged = mutableListOf<DashboardFeedItem>()
            // Example: an active intake on vehicle 7 hides today's appointment for vehicle 7, so
            // that car appears only once, as its intake row.
            val intakeVehicleIds = activeIntakes.map { it.vehicleId }.toSet()

            // Today's appointments whose vehicle has no active intake
            for (a in todaysAppointments) {
                if (a.vehicleId in intakeVehicleIds) continue
                // A missing customer drops the row. A missing vehicle only produces an empty
                // vehicle label.
                val customer = db.customerDao().getById(a.customerId) ?: continue
                val vehicle = db.vehicleDao().getById(a.vehicleId)
                merged.add(
                    DashboardFeedItem(
                        isAppointment = true,
                        refId = a.id,
                        customerId = a.customerId,
                        customerName = customer.name,
                        vehicleLabel = vehicleLabelOf(vehicle),
                        dateMillis = a.appointmentTime,
                        statusLabel = "نوبت امروز",
                        statusColorRes = R.color.st_appointment,
                        statusBgColorRes = R.color.st_appointment_bg
                    )
                )
            }

            // All active intakes
            for (i in activeIntakes) {
                val customer = db.customerDao().getById(i.customerId) ?: continue
                val vehicle = db.vehicleDao().getById(i.vehicleId)
                // i.status must be an exact IntakeStatus constant name, because valueOf throws for
                // any other string.
                val style = StatusStyle.forIntake(IntakeStatus.valueOf(i.status))
                merged.add(
                    DashboardFeedItem(
                        isAppointment = false,
                        refId = i.id,
                        customerId = i.customerId,
                        customerName = customer.name,
                        vehicleLabel = vehicleLabelOf(vehicle),
                        dateMillis = i.intakeDate,
                        statusLabel = style.label,
                        statusColorRes = style.colorRes,
                        statusBgColorRes = style.bgColorRes,
                        statusKey = i.status
                    )
                )
            }

            // Appointments come first and intakes after them, each in the order its source list
            // provided. The empty-state text shows only when nothing was merged.
            feedAdapter.updateList(merged)
            binding.textFeedEmpty.visibility = if (merged.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * A null vehicle yields an empty label.
     */
    private fun vehicleLabelOf(vehicle: Vehicle?): String {
        if (vehicle == null) return ""
        return VehicleLabels.of(vehicle.model)
    }

    private fun setupStatCards() {
        val (start, end) = todayRange()
        // The badge counts come from getAppointmentsForDay and getDueToday. These queries are
        // separate from the feed's active-appointment query.
        viewModel.getAppointmentsForDay(start, end).observe(this) { appointments ->
            updateBadge(binding.badgeAppointments, appointments.size)
        }
        viewModel.getDueToday(start, end).observe(this) { due ->
            updateBadge(binding.badgeDueServices, due.size)
        }
        binding.cardTodayAppointments.setOnClickListener {
            startActivity(Intent(this, TodayScheduleActivity::class.java))
        }
        binding.cardTodayDueServices.setOnClickListener {
            // RemindersActivity opens only when requireFeature returns true for REMINDERS.
            if (EntitlementManager.requireFeature(this, EntitlementManager.Feature.REMINDERS)) {
                startActivity(Intent(this, RemindersActivity::class.java))
            }
        }
        binding.cardDayReview.setOnClickListener {
            startActivity(Intent(this, DayReviewActivity::class.java))
        }
        // بانک دیاگ: بررسی قابلیت و محدودیت‌های نقش در خود صفحه انجام می‌شود.
        findViewById<View>(R.id.cardDiagBank).setOnClickListener {
            startActivity(Intent(this, DiagBankActivity::class.java))
        }
        findViewById<View>(R.id.cardActiveIntakes).setOnClickListener {
            startActivity(Intent(this, IntakeListActivity::class.java))
        }
        findViewById<View>(R.id.cardBulkSms).setOnClickListener {
            startActivity(Intent(this, SendSmsActivity::class.java))
        }
        UiAnimations.applyPressAnimation(binding.cardDayReview)
        UiAnimations.applyPressAnimation(binding.cardTodayAppointments)
        UiAnimations.applyPressAnimation(binding.cardTodayDueServices)
    }

    /**
     * Example: a count of 12 shows "9+", a count of 3 shows "3", and 0 hides the badge.
     */
    private fun updateBadge(badge: TextView, count: Int) {
        if (count > 0) {
            badge.visibility = View.VISIBLE
            badge.text = if (count > 9) "9+" else count.toString()
        } else {
            badge.visibility = View.GONE
        }
    }

    /** Quick access tiles to frequently used operations. */
    private fun setupQuickAccess() {
        binding.quickIntake.setOnClickListener { pickCustomerThenOpen(forIntake = true) }
        binding.quickAppointment.setOnClickListener { pickCustomerThenOpen(forIntake = false) }
        UiAnimations.applyPressAnimation(binding.quickIntake)
        UiAnimations.applyPressAnimation(binding.quickAppointment)
    }

    /**
     * Picks an existing customer (via the shared searchable dialog) before opening an intake
     * or appointment flow, with an option to add a new customer first.
     */
    private fun pickCustomerThenOpen(forIntake: Boolean) {
        // A snapshot of the cache is taken at the moment of the tap. An empty cache gives an empty
        // list, leaving only the add-customer option.
        val customers = allCustomersCache
        // The labels combine name and phone. indexOf returns the first match, so identical labels
        // all resolve to the first customer that has that label.
        val names = customers.map { "${it.name} (${it.phone})" }
        SearchableSelectHelper.show(
            context = this,
            title = "انتخاب مشتری",
            items = names,
            searchHint = "جستجوی نام یا شماره...",
            neutralButtonText = "افزودن مشتری",
            onNeutralClick = {
                startActivity(
                    Intent(this, AddEditCustomerActivity::class.java)
                        .putExtra(
                            "after_create",
                            NextStepRules.extraValue(
                                NextStepRules.of(forIntake)
                            )
                        )
                )
            }
        ) { picked ->
            val customer = customers.getOrNull(names.indexOf(picked)) ?: return@show
            startActivity(
                Intent(this, CustomerDetailActivity::class.java)
                    .putExtra("customer_id", customer.id)
                    .putExtra("after_create", NextStepRules.extraValue(NextStepRules.of(forIntake)))
            )
        }
    }

    // Start and end of today (00:00:00.000) as epoch ms.
    private fun todayRange(): Pair<Long, Long> {
        // Today's local midnight, built by zeroing the time fields of the current Calendar.
        val start = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // The end is exactly 86,400,000 ms after the start, for example 00:00 today up to 00:00
        // tomorrow.
        return start to (start + 24 * 60 * 60 * 1000)
    }

    /**
     * Cutoff for "delivered" intakes shown in the dashboard feed.
     *
     * If it is still before 8 AM, the cutoff is yesterday at 8 AM; otherwise the cutoff
     * is today at 8 AM.
     */
    private fun deliveredCutoff(): Long {
        // Example: at 06:30 today's 08:00 is still ahead, so the cutoff becomes yesterday at
        // 08:00. At 09:15 the cutoff is today at 08:00.
        val now = System.currentTimeMillis()
        val cutoff = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Strictly greater than now, so at exactly 08:00:00.000 the cutoff stays today's 08:00.
        if (cutoff.timeInMillis > now) {
            cutoff.add(Calendar.DAY_OF_YEAR, -1)
        }
        return cutoff.timeInMillis
    }

    private fun setupReportBanners() {
        findViewById<View>(R.id.cardReports).setOnClickListener {
            startActivity(Intent(this, ReportsActivity::class.java))
        }
    }
}
