/*
 * Runs sign-in to a shared repair-shop workspace by rebuilding one vertical LinearLayout inside a
 * ScrollView for each screen. onCreate closes at once when the user is already signed in with sync
 * on. Otherwise loadStaffList fetches the staff array on the IO dispatcher using the license key.
 * An empty array leads to the first-account form, a non-empty one to a name picker then PIN entry,
 * and any failure to showError. Every show method clears root first, so only one screen is ever
 * visible. askStartFresh, askDiscard, showPendingBlocked, decide and toast are not called in this
 * file.
 */
package ir.dordabex.customermanager

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import kotlin.coroutines.resume

/**
 * ورود به حسابِ تعمیرگاه.
 *
 *   ۱) تعمیرگاه هنوز کارمندی ندارد → ساخت حسابِ «صاحب تعمیرگاه»
 *   ۲) کارمندان تعمیرگاه موجودند → انتخاب نام + PIN
 */
class WorkspaceLoginActivity : AppCompatActivity() {

  /**
   * Shared container that every screen empties and refills; it is set in onCreate before
   * loadStaffList, and as a lateinit it throws if touched earlier.
   */
  private lateinit var root: LinearLayout
  /**
   * Converts dp to pixels by multiplying by the display density and truncating, e.g. at density
   * 2.75 dp(20) gives 55; resources are read on each call.
   */
  private val dp: (Int) -> Int
    get() = { (it * resources.displayMetrics.density).toInt() }

  /** وقتی صفحه به‌عنوان دروازه‌ی ورود باز شده باشد (EXTRA_GATE). */
  private var gate = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Read before the early exit and before the back callback is registered, so
    // handleOnBackPressed and showError both see the correct mode.
    gate = intent.getBooleanExtra(EXTRA_GATE, false)

    // کاربر وارد شده و سنک روشن است؛ این صفحه لازم نیست.
    if (WorkspacePrefs.isLoggedIn(this) && SyncPrefs.isEnabled(this)) {
      // Returning here skips layout and the network call on an activity that is already finishing.
      finish()
      return
    }

    // در حالت gate، بک یا ادامه‌ی بدون اتصال است یا خروج کامل از برنامه.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      // Outside gate mode back just closes this screen; in gate mode finishAffinity closes every
      // activity in the task, so nothing behind the gate is reachable without signing in or
      // continuing offline.
      override fun handleOnBackPressed() {
        if (!gate) finish()
        else if (canContinueOffline()) continueOffline()
        else finishAffinity()
      }
    })

    root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(24), dp(20), dp(20))
    }
    // Wrapping root in a ScrollView lets a long staff list or the bootstrap form scroll.
    val scroll = ScrollView(this).apply { addView(root) }
    setContentView(scroll)
    TopBar.install(this, "ورود به تعمیرگاه", true)
    // First load; the retry link and the back-to-names link call this same method again.
    loadStaffList()
  }

  /**
   * می‌پرسد اطلاعات قبلی این گوشی کنار گذاشته شود (true) یا به فضای مشترک اضافه شود (false).
   */
  suspend fun askStartFresh(): Boolean = suspendCancellableCoroutine { cont ->
    AlertDialog.Builder(this)
      .setTitle("اطلاعات قبلی این گوشی")
      .setMessage(
        "روی این گوشی از قبل مشتری و سابقه ثبت شده است.\n\n" +
          "«از نو شروع کن»: این گوشی فقط اطلاعات مشترک تعمیرگاه را می‌گیرد. " +
          "قبلش از اطلاعات فعلی پشتیبان گرفته می‌شود.\n\n" +
          "«اضافه کن»: اطلاعات این گوشی هم به فضای مشترک می‌رود. هر رکوردی که تعمیرگاه از قبل دارد، " +
          "نسخه‌ی تعمیرگاه روی این گوشی می‌نشیند و فقط آنچه تعمیرگاه ندارد فرستاده می‌شود. " +
          "اگر همان مشتری‌ها جداگانه روی گوشی مدیر هم ثبت شده‌اند (نه از پشتیبانِ همین تعمیرگاه)، " +
          "تکراری می‌شوند."
      )
      .setCancelable(false)
      .setPositiveButton("از نو شروع کن") { _, _ -> cont.resume(true) }
      .setNegativeButton("اضافه کن") { _, _ -> cont.resume(false) }
      .show()
  }

  /**
   * All three must hold: the device joined before, WorkspacePrefs.isFull is true, and the device
   * is not forced out; the back handler and the error screen both check it.
   */
  private fun canContinueOffline(): Boolean {
    return SyncPrefs.joinedBefore(this) && WorkspacePrefs.isFull(this) && !WorkspacePrefs.isForcedOut(this)
  }

  /** تعداد تغییرهای ارسال‌نشده را بالای صفحه‌ی ورود نشان می‌دهد. */
  private fun addPendingBanner() {
    // With sync off there is no outbox to report, so no banner and no IO work.
    if (!SyncPrefs.isEnabled(this)) return
    lifecycleScope.launch {
      // pendingCount runs on the IO dispatcher; the result returns to the main thread before any
      // view is touched.
      val n = withContext(Dispatchers.IO) { SyncEngine.pendingCount(this@WorkspaceLoginActivity) }
      // A count of zero or less adds nothing.
      if (n <= 0) return@launch
      val who = SyncPrefs.outboxOwnerName(this@WorkspaceLoginActivity)
      // Index 0 puts the banner above whatever root holds when the count arrives, since it is
      // added after the asynchronous lookup.
      root.addView(TextView(this@WorkspaceLoginActivity).apply {
        // For n = 3 with a blank owner name the text is the Persian digit for 3 plus the sentence
        // ending in a period; with a name, the name is shown in guillemets.
        text = PersianDateUtils.toPersianDigits(n.toString()) +
            " تغییر ارسال‌نشده روی این گوشی هست" +
            (if (who.isBlank()) "." else " (از «$who»).") +
            " با ورود همان شخص ارسال می‌شود."
        textSize = 13f
        setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.status_overdue))
        setPadding(0, 0, 0, dp(12))
      }, 0)
    }
  }

  /** لینک‌های کوچک پای صفحه؛ فقط در حالت gate. */
  private fun addGateLinks() {
    // Update and support links appear only when the screen is the entry gate.
    if (!gate) return
    // A null versionName becomes an empty string, so the label still builds.
    root.addView(addGateLink("بررسی به‌روزرسانی (نسخه ${PersianDateUtils.toPersianDigits(packageManager.getPackageInfo(packageName, 0).versionName ?: "")})") {
      UpdateManager.check(this, true)
    })
    root.addView(addGateLink("پشتیبانی در واتساپ") { SupportHelper.openWhatsApp(this) })
  }

  /**
   * Returns a centred, clickable secondary-colour link; the caller decides where it goes in root.
   */
  private fun addGateLink(text: String, onClick: () -> Unit): TextView {
    return TextView(this).apply {
      this.text = text
      textSize = 13f
      gravity = Gravity.CENTER
      setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.asa_text_secondary))
      setPadding(0, dp(14), 0, 0)
      isClickable = true
      isFocusable = true
      setOnClickListener { onClick() }
    }
  }

  /** علت محدودیتِ این دستگاه. */
  private fun addEndReasonBanner() {
    // A blank reason adds nothing; otherwise the reason is inserted at the top of root.
    val reason = WorkspacePrefs.endReasonText(this)
    if (reason.isBlank()) return
    root.addView(TextView(this).apply {
      text = reason
      textSize = 13f
      setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.status_overdue))
      setPadding(0, 0, 0, dp(16))
    }, 0)
  }

  private fun continueOffline() {
    // The flag is set before finish so it is already in place when this activity closes.
    RoleGuard.skipLoginThisSession = true
    toast("ثبت‌ها روی گوشی می‌ماند و بعد از ورود دوباره ارسال می‌شود")
    finish()
  }

  /**
   * A null license key becomes an empty string, which loadStaffList treats as no license.
   */
  private fun licenseKey(): String = LicenseChecker.getLicenseKey(this).orEmpty()

  private fun showLoading() {
    root.removeAllViews()
    root.addView(ProgressBar(this).apply {
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .also { it.gravity = Gravity.CENTER_HORIZONTAL; it.topMargin = dp(40) }
    })
  }

  internal fun loadStaffList() {
    val key = licenseKey()
    // With no key there is no network call; pressing retry repeats this same check.
    if (key.isBlank()) {
      showError("لایسنس فعالی روی این دستگاه پیدا نشد.")
      return
    }
    showLoading()
    lifecycleScope.launch {
      try {
        // The request runs on the IO dispatcher; the views are built after it returns on the main
        // thread.
        val staff = withContext(Dispatchers.IO) { WorkspaceApi.staffList(this@WorkspaceLoginActivity, key) }
        // An empty array means the workspace has no staff yet, so the first account is created;
        // any member means picking a name.
        if (staff.length() == 0) showBootstrapForm(key) else showStaffPicker(key, staff)
      } catch (e: WorkspaceApi.ApiException) {
        // Server errors get a readable message from UserMessages; any other exception, including a
        // JSONException thrown while showStaffPicker builds rows, shows the connection message.
        showError(UserMessages.friendly(e))
      } catch (e: Exception) {
        showError("اتصال اینترنت را بررسی کنید.")
      }
    }
  }

  private fun showError(message: String) {
    root.removeAllViews()
    root.addView(TextView(this).apply {
      text = message
      textSize = 14f
      gravity = Gravity.CENTER
      setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.asa_text_secondary))
      setPadding(0, dp(40), 0, dp(16))
    })
    root.addView(TextView(this).apply {
      text = "تلاش دوباره"
      textSize = 14f
      gravity = Gravity.CENTER
      setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.asa_accent))
      setTypeface(typeface, Typeface.BOLD)
      isClickable = true
      isFocusable = true
      setOnClickListener { loadStaffList() }
    })
    // Gate links come after retry, and the offline link is last when it applies.
    addGateLinks()
    // The offline option is offered only in gate mode and only when canContinueOffline allows it.
    if (gate && canContinueOffline()) {
      root.addView(TextView(this).apply {
        text = "ادامه بدون اتصال"
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.asa_text_secondary))
        setPadding(0, dp(18), 0, 0)
        isClickable = true
        isFocusable = true
        setOnClickListener { continueOffline() }
      })
    }
  }

  private fun showBootstrapForm(key: String) {
    root.removeAllViews()
    root.addView(TextView(this).apply {
      text = "این تعمیرگاه هنوز هیچ کارمندی در فضای کاری مشترک ندارد.\n" +
          "اولین حساب، حساب «صاحب تعمیرگاه» است.\n\n" +
          "اگر لایسنس را از فروشنده خریده‌اید، «کد مالک» ۸ رقمی را که او داده وارد کنید. " +
          "اگر خودتان روی همین گوشی از داخل برنامه خریده‌اید، کد لازم نیست."
      textSize = 13f
      setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.asa_text_secondary))
      setPadding(0, 0, 0, dp(16))
    })
    val nameInput = EditText(this).apply {
      hint = "نام شما"
    }
    val pinInput = EditText(this).apply {
      hint = "یک پین ۴ رقمی انتخاب کنید"
      inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
      // Numeric password field; the filter caps input at 4 characters but sets no minimum.
      filters = arrayOf(InputFilter.LengthFilter(4))
    }
    val ownerCodeInput = EditText(this).apply {
      hint = "کد مالک (۸ رقم، از فروشنده)"
      inputType = InputType.TYPE_CLASS_NUMBER
      filters = arrayOf(InputFilter.LengthFilter(9))
    }
    root.addView(nameInput)
    root.addView(pinInput)
    root.addView(ownerCodeInput)
    addGateLinks()
    // Validation and submission happen in submitBootstrapForm, which gets the three fields and the
    // license key.
    root.addView(primaryButton("ساخت حساب صاحب تعمیرگاه") {
      submitBootstrapForm(nameInput, pinInput, ownerCodeInput, key)
    })
  }

  private fun showStaffPicker(key: String, staff: JSONArray) {
    root.removeAllViews()
    root.addView(TextView(this).apply {
      text = "نام خود را انتخاب کنید"
      textSize = 15f
      setTypeface(typeface, Typeface.BOLD)
      setPadding(0, 0, 0, dp(12))
    })
    // One clickable row per member; getString throws if display_name, role or id is missing.
    for (i in 0 until staff.length()) {
      val member = staff.getJSONObject(i)
      root.addView(TextView(this).apply {
        // Only the exact role "FULL" gets the manager/partner suffix.
        text = member.getString("display_name") +
            if (member.getString("role") == "FULL") "  (مدیر/شریک)" else ""
        textSize = 15f
        setPadding(dp(14), dp(14), dp(14), dp(14))
        setBackgroundResource(R.drawable.bg_stat_pill)
        setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.asa_text_primary))
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
          .also { it.topMargin = dp(8) }
        setOnClickListener {
          // id and display_name are read when the row is tapped, not when it is built.
          showPinEntry(key, member.getString("id"), member.getString("display_name"))
        }
      })
    }
    // Order matters: the end-reason banner goes to index 0 now, and the pending banner goes to
    // index 0 later, so the pending banner ends up on top.
    addGateLinks()
    addEndReasonBanner()
    addPendingBanner()
  }

  private fun showPinEntry(key: String, userId: String, name: String) {
    root.removeAllViews()
    root.addView(TextView(this).apply {
      text = name
      textSize = 16f
      setTypeface(typeface, Typeface.BOLD)
      gravity = Gravity.CENTER
      setPadding(0, dp(20), 0, dp(16))
    })
    val pinInput = EditText(this).apply {
      hint = "پین ۴ رقمی"
      inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
      filters = arrayOf(InputFilter.LengthFilter(4))
      gravity = Gravity.CENTER
      textSize = 22f
    }
    root.addView(pinInput)
    // PinSubmitAction is passed where a () -> Unit is expected, so it is invoked on each tap with
    // the PIN field, this activity, the chosen user id and the key.
    root.addView(primaryButton("ورود", PinSubmitAction(pinInput, this, userId, key)))
    root.addView(TextView(this).apply {
      text = "بازگشت به فهرست نام‌ها"
      textSize = 13f
      gravity = Gravity.CENTER
      setTextColor(ContextCompat.getColor(this@WorkspaceLoginActivity, R.color.asa_text_secondary))
      setPadding(0, dp(16), 0, 0)
      isClickable = true
      isFocusable = true
      // Going back refetches the staff list from the server instead of reusing the earlier array.
      setOnClickListener { loadStaffList() }
    })
  }

  /**
   * Suspends until a button is pressed; true means discard the pending changes. The dialog cannot
   * be cancelled, so it ends only through its two buttons.
   */
  suspend fun askDiscard(ownerName: String, count: Int): Boolean =
    suspendCancellableCoroutine { cont ->
      AlertDialog.Builder(this@WorkspaceLoginActivity)
        .setTitle("تغییرهای ارسال‌نشده")
        .setMessage("${PersianDateUtils.toPersianDigits(count.toString())} تغییر ارسال‌نشده از ${ownerLabel(ownerName)} روی این گوشی هست.\n\n" +
            "بهتر است اول همان شخص روی همین گوشی وارد شود تا تغییرهایش ارسال شود.\n\n" +
            "«دور ریختن»: از این تغییرها یک پشتیبان ایمنی روی همین گوشی گرفته می‌شود، به سرور نمی‌روند، " +
            "و گوشی از صفر با اطلاعات تعمیرگاه شروع می‌کند.")
        .setCancelable(false)
        .setPositiveButton("دور ریختن و ورود") { _, _ -> cont.resume(true) }
        .setNegativeButton("انصراف") { _, _ -> cont.resume(false) }
        .show()
    }

  /**
   * A blank name falls back to a generic "previous member" label; otherwise the name is wrapped in
   * guillemets.
   */
  private fun ownerLabel(name: String): String =
    if (name.isBlank()) "عضو قبلی" else "«$name»"

  /**
   * Shows information only, with no choice, unlike askDiscard.
   */
  fun showPendingBlocked(ownerName: String, count: Int) {
    GlassDialog.showMessage(
      this,
      "تغییرهای ارسال‌نشده",
      "${PersianDateUtils.toPersianDigits(count.toString())} تغییر ارسال‌نشده از ${ownerLabel(ownerName)} " +
          "روی این گوشی هست. اول همان شخص روی همین گوشی وارد شود تا تغییرهایش ارسال شود، " +
          "یا مدیر/شریک تعمیرگاه آن‌ها را دور بریزد.")
  }

  /**
   * Collects local and server facts for AccountContext.decideLogin. SyncEngine is called
   * synchronously here, so the caller decides which thread this runs on.
   */
  fun decide(ctx: Context, token: String, userId: String, name: String, role: String, isOwner: Boolean, workspaceId: String): AccountContext.Decision {
    val isLegacy = SyncPrefs.joinedBefore(ctx)
    // سنک خاموش → دیوار «تغییر ارسال‌نشده» اصلاً مطرح نیست
    val pending = if (SyncPrefs.isEnabled(ctx)) SyncEngine.pendingCount(ctx) else 0
    val hasLocal = SyncEngine.hasLocalData(ctx)
    // && short-circuits, so serverHasData is called only for a non-legacy device, role FULL, and
    // existing local data; a device that joined before gets false without a server call.
    val serverHas = !isLegacy && role == "FULL" && hasLocal && SyncEngine.serverHasData(ctx, token)
    // Arguments are positional, so their order must match LoginFacts: the user being signed in,
    // the last stored member, the outbox owner, the pending count, the flags, then the stored and
    // new workspace ids.
    return AccountContext.decideLogin(AccountContext.LoginFacts(
      userId,
      name,
      role,
      isOwner,
      SyncPrefs.lastMemberId(ctx),
      SyncPrefs.lastMemberName(ctx),
      SyncPrefs.lastMemberRole(ctx),
      SyncPrefs.outboxOwner(ctx),
      SyncPrefs.outboxOwnerName(ctx),
      pending,
      isLegacy,
      hasLocal,
      serverHas,
      SyncPrefs.workspaceId(ctx),
      workspaceId
    ))
  }

  /**
   * Full-width MaterialButton with a 16dp top margin that runs onClick on each tap.
   */
  private fun primaryButton(text: String, onClick: () -> Unit): View =
    MaterialButton(this).apply {
      this.text = text
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .also { it.topMargin = dp(16) }
      setOnClickListener { onClick() }
    }

  fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

  companion object {
    // Key of the boolean extra read in onCreate; when it is absent gate stays false.
    const val EXTRA_GATE = "gate"
  }
}
