/*
 * Shows a pending app update and follows its background download. onCreate takes the pending
 * update from UpdateManager, closing at once if there is none, then observes WorkManager infos for
 * the unique work "app_update_download". Each emission and each resume calls render, which turns
 * those infos into a Stage through UpdateRules and rebuilds the page only when the stage changes.
 * The screen reports itself to UpdateManager through onScreenOpened in onCreate and onScreenClosed
 * when it really finishes. The forced flag removes the secondary button and makes back send the
 * task to the background.
 */
package ir.dordabex.customermanager

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.dordabex.customermanager.UpdateRules.Stage

/**
 * صفحهٔ به‌روزرسانی — برای هر دو نوع (اختیاری و اجباری).
 *
 * وضعیت دانلود را مستقیم از WorkManager می‌خوانیم؛ پس بستن و بازگشت به صفحه روی دانلود اثری ندارد.
 */
class UpdateActivity : AppCompatActivity() {

    /**
     * Root container; each present call empties and refills it, so only one stage page is ever
     * attached.
     */
    private lateinit var holder: FrameLayout
    /**
     * Set once in onCreate; while null, render and present return without doing anything.
     */
    private var pend: UpdateManager.Pending? = null
    /**
     * Last stage drawn; starts null so the first render always builds a page.
     */
    private var stage: Stage? = null
    /**
     * Latest snapshot from the LiveData observer; empty until the first emission.
     */
    private var lastInfos: List<WorkInfo> = emptyList()
    /**
     * Set only by showProgress; render writes to status and bar only while the stage is PROGRESS.
     */
    private var status: TextView? = null
    private var bar: ProgressBar? = null
    /**
     * True only after close(), which separates a user's close from any other finish.
     */
    private var closedByUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared here because the screen itself now shows the update.
        UpdateNotifier.cancelReady(this)

        val p = UpdateManager.pendingFor(this)
        if (p == null) {               // به‌روزرسانی در انتظاری نیست
            // Reports the close with version 0 and no hide request, since nothing is pending.
            UpdateManager.onScreenClosed(this, 0, false)
            finish(); return
        }
        pend = p
        // Paired with onScreenClosed in onDestroy, which runs only when the activity is finishing.
        UpdateManager.onScreenOpened()

        holder = FrameLayout(this).apply { setBackgroundColor(ContextCompat.getColor(this@UpdateActivity, R.color.asa_bg)) }
        setContentView(holder)

        // در حالت اجباری، بازگشت برنامه را به پس‌زمینه می‌برد؛ وگرنه صفحه را می‌بندد.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (p.forced) moveTaskToBack(true) else close()
            }
        })

        // Bound to this activity's lifecycle; a null list is stored as empty.
        WorkManager.getInstance(this)
            .getWorkInfosForUniqueWorkLiveData("app_update_download")
            .observe(this) { list -> lastInfos = list ?: emptyList(); render() }
        // Draws a first page before any emission, so an APK already on disk can show READY at
        // once.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Rendering again on resume picks up changes made while paused, because the stage also
        // depends on whether a reusable APK file exists.
        UpdateManager.handlePermissionReturn(this)
        render()
    }

    override fun onDestroy() {
        // «رها کردن» فقط از مسیر دستیِ «بستن» و فقط زمانی معتبر است که صفحه واقعاً بسته می‌شود؛
        // تغییر پیکربندی هم Activity را می‌سازد و می‌کُشد.
        val p = pend
        if (isFinishing && p != null) {
            // The hide flag is true only when the user pressed close and hideWhileDownloading
            // holds for the last stage, or for INFO if no stage was drawn.
            UpdateManager.onScreenClosed(this, p.manifest.versionCode,
                closedByUser && UpdateRules.hideWhileDownloading(stage ?: Stage.INFO))
        }
        super.onDestroy()
    }

    private fun close() { closedByUser = true; finish() }

    private fun render() {
        val p = pend ?: return
        if (isFinishing || isDestroyed) return
        val state = workState()
        // آماده بودن را از روی وجود فایل قابل استفاده می‌دانیم، نه سابقهٔ دانلود.
        val s = UpdateRules.stageFor(state, UpdateManager.reusableApk(this, p.manifest) != null)
        // A progress tick from 40 to 41 percent keeps PROGRESS, so the views are kept and only the
        // bar and text below change.
        if (s != stage) {
            stage = s
            when (s) {
                Stage.INFO -> showInfo(p)
                Stage.PROGRESS -> showProgress(p)
                Stage.READY -> showReady(p)
                Stage.FAILED -> showFailed(p)
            }
        }
        if (s == Stage.PROGRESS) {
            val running = lastInfos.firstOrNull { it.state == WorkInfo.State.RUNNING }
            // Reads the "percent" progress key of the running work; with no running work or no key
            // it gives -1 and the bar stays indeterminate.
            val pct = running?.progress?.getInt("percent", -1) ?: -1
            if (pct >= 0) {
                bar?.apply { isIndeterminate = false; progress = pct }
                status?.text = "در حال دانلود… ${PersianDateUtils.toPersianDigits(pct.toString())}٪"
            }
        }
    }

    private fun workState(): UpdateRules.WorkState {
        val p = pend ?: return UpdateRules.WorkState.NONE
        // For versionCode 57 the tag is "v57", so work left from other versions under the same
        // unique name is ignored.
        val tag = "v" + p.manifest.versionCode
        val states = lastInfos.filter { tag in it.tags }.map {
            when (it.state) {
                WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED,
                WorkInfo.State.BLOCKED -> UpdateRules.WorkState.ACTIVE
                WorkInfo.State.SUCCEEDED -> UpdateRules.WorkState.SUCCEEDED
                WorkInfo.State.FAILED -> UpdateRules.WorkState.FAILED
                WorkInfo.State.CANCELLED -> UpdateRules.WorkState.CANCELLED
            }
        }
        // UpdateRules.workStateOf merges the states of all tagged infos into one.
        return UpdateRules.workStateOf(states)
    }

    // ---------- رابط کاربری ----------

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun secondaryColor() = ContextCompat.getColor(this, R.color.asa_text_secondary)

    private fun txt(text: String, sp: Float, topDp: Int = 0) = TextView(this).apply {
        this.text = text; textSize = sp
        setTextColor(secondaryColor())
        setLineSpacing(0f, 1.3f); setPadding(0, dp(topDp), 0, 0)
    }

    /**
     * The secondary button always calls close(); when forced its label is empty.
     */
    private fun present(title: String, subtitle: String?, body: View,
                        primary: String, secondary: String, onPrimary: () -> Unit) {
        val p = pend ?: return
        holder.removeAllViews()
        holder.addView(UpdateScreen.page(this, R.drawable.ic_rounded_download, title, subtitle,
            body, primary, if (p.forced) "" else secondary, onPrimary) { close() })
    }

    private fun showInfo(p: UpdateManager.Pending) {
        val m = p.manifest
        val ctx = this

        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Compares the installed versionName, or an empty string when it is null, with the
        // manifest's version.
        body.addView(UpdateScreen.versionRow(ctx, packageManager.getPackageInfo(packageName, 0).versionName ?: "", m.versionName,
            if (p.forced) "نسخه\u200cی لازم" else "نسخه\u200cی جدید"))

        // The change card is added only when the manifest has notes.
        if (m.notes.isNotEmpty()) {
            body.addView(UpdateScreen.changesCard(ctx, m.versionName, m.notes),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })
        }
        body.addView(if (p.forced)
            UpdateScreen.notice(ctx, "این نسخه برای ادامه\u200cی کار لازم است. پیش از نصب، از اطلاعات شما خودکار پشتیبان گرفته می\u200cشود. دانلود همین\u200cجا نشان داده می\u200cشود.")
        else
            UpdateScreen.text(ctx, "پیش از نصب، از اطلاعات شما خودکار پشتیبان گرفته می\u200cشود و با به\u200cروزرسانی چیزی پاک نمی\u200cشود.",
                12f, R.color.asa_text_secondary).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })

        // در حالت اجباری، دکمهٔ پشتیبان‌گیری مستقیم زیر هشدار نمایش داده می‌شود.
        if (p.forced) {
            body.addView(UpdateScreen.text(ctx, "پشتیبان\u200cگیری الان", 14f, R.color.notice_warning,
                true).apply {
                // A 48dp minimum height keeps this text-only button big enough to tap.
                gravity = Gravity.CENTER; minHeight = dp(48); isClickable = true
                setOnClickListener { UpdateManager.backupFrom(this@UpdateActivity) }
            })
        }

        // The primary action only starts the download; the page moves to PROGRESS when the
        // observer delivers the new work state.
        present(
            if (p.forced) "به\u200cروزرسانی لازم است" else "نسخه\u200cی جدید آماده است",
            "حجم دانلود: " + UpdateLogic.sizeText(m.sizeBytes),
            body,
            "دانلود و نصب", "بعداً",
        ) { UpdateManager.startDownload(this, m) }
    }

    private fun showProgress(p: UpdateManager.Pending) {
        val ctx = this
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val label = txt("در حال دانلود…", 13f)
        val progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Starts indeterminate on a 0 to 100 scale; render switches it to determinate once a
            // percent arrives.
            max = 100; isIndeterminate = true
        }
        body.addView(label)
        body.addView(progressBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            dp(24)).apply { topMargin = dp(8) })
        body.addView(txt(
            "پس از پایان دانلود، «آماده\u200cی نصب» همین\u200cجا باز می\u200cشود. اگر این صفحه را ببندید، " +
            "دانلود در پس\u200cزمینه ادامه دارد و با پایانش همین صفحه دوباره باز می\u200cشود.",
            11f, 10))
        // Kept so render can update this page's label and bar without rebuilding it.
        status = label
        bar = progressBar

        present(
            "در حال دانلود",
            "نسخه\u200cی " + PersianDateUtils.toPersianDigits(p.manifest.versionName),
            body,
            "لغو دانلود", "پنهان کن",
        ) { UpdateManager.cancelDownload(this) }
    }

    private fun showReady(p: UpdateManager.Pending) {
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(txt("نسخه ${p.manifest.versionName} دانلود و بررسی شد و آماده\u200cی نصب است. " +
            "پشتیبان خودکار هم گرفته شده است.", 13f))
        present(
            "آماده\u200cی نصب",
            "نسخه\u200cی " + PersianDateUtils.toPersianDigits(p.manifest.versionName),
            body,
            "نصب", "بعداً",
        ) { UpdateManager.installVerified(this, true) }
    }

    private fun showFailed(p: UpdateManager.Pending) {
        val kind = lastInfos.firstOrNull { it.state == WorkInfo.State.FAILED }?.let {
            // An absent or unknown "kind" value makes valueOf throw, which gives null here.
            try { UpdateRules.FailureKind.valueOf(it.outputData.getString("kind") ?: "") } catch (e: Exception) { null }
        } ?: UpdateRules.FailureKind.NETWORK
        val (title, detail) = UpdateRules.failureMessage(kind)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(txt(detail, 13f))
        // Retry starts a new download for the same manifest, as the INFO page does.
        present(title, null, body, "تلاش دوباره", "بعداً") { UpdateManager.startDownload(this, p.manifest) }
    }
}
