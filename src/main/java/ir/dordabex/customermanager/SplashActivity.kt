package ir.dordabex.customermanager

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ir.dordabex.customermanager.databinding.ActivitySplashBinding

/**
 * Brief branded splash shown on app start. Holds only the logo + welcoming
 * Persian text, then moves to the dashboard. Tapping anywhere skips ahead.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both the tap listener and the delayed runnable call goToDashboard; this flag makes sure the
     * dashboard is started only once.
     */
    private var navigated = false

    private val navigateRunnable = Runnable { goToDashboard() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.textAppVersion.text = "نسخه " + PersianDateUtils.toPersianDigits(appVersionName())

        // Subtle staggered fade-up for the text block.
        for ((i, v) in arrayOf(binding.textBrand, binding.textBrandSub).withIndex()) {
            v.alpha = 0f
            // Staggered starts: the brand text begins at 120 ms and the subtitle at 250 ms, each
            // fading in over 420 ms.
            v.animate().alpha(1f).setStartDelay(120L + i * 130L).setDuration(420).start()
        }
        binding.textAppVersion.alpha = 0f
        binding.textAppVersion.animate().alpha(1f).setStartDelay(420L).setDuration(420).start()

        // The local database is newer than this installed app: stop here and
        // guide the user to update instead of entering the dashboard.
        if (DatabaseVersionGuard.isDowngrade(this)) {
            showDowngradeNotice()
            // Returning here skips the tap listener and the timer, so nothing on this screen leads
            // to the dashboard.
            return
        }

        binding.root.setOnClickListener { goToDashboard() }
        handler.postDelayed(navigateRunnable, SPLASH_DURATION_MS)
    }

    /**
     * Non-cancelable notice shown in place of normal startup. The buttons run
     * the update check, open the download site, or close the app; none of
     * them proceeds to the dashboard.
     */
    private fun showDowngradeNotice() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("نسخه برنامه قدیمی‌تر از اطلاعات شماست")
            .setMessage(
                "اطلاعات این گوشی با نسخه جدیدتری از برنامه ذخیره شده است و این نسخه نمی‌تواند آن را بخواند.\n\n" +
                    "اطلاعات شما سالم است و هیچ چیزی پاک نشده. لطفاً آخرین نسخه برنامه را نصب کنید تا همه اطلاعات برگردد."
            )
            .setCancelable(false)
            .setPositiveButton("بررسی به‌روزرسانی", null)
            .setNeutralButton("باز کردن سایت دانلود", null)
            .setNegativeButton("بستن") { _, _ -> finishAffinity() }
            .create()
        // Buttons are wired after showing so that tapping them keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                UpdateManager.check(this, true)
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                openSite()
            }
        }
        dialog.show()
    }

    private fun openSite() {
        try {
            AppLock.expectReturn()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.siteApkUrl())))
        } catch (e: Exception) {
            Toast.makeText(this, "مرورگری پیدا نشد", Toast.LENGTH_LONG).show()
        }
    }

    private fun appVersionName(): String = try {
        // A null versionName becomes empty, so the label then shows only the prefix.
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    private fun goToDashboard() {
        if (navigated) return
        navigated = true
        // A tap before the timer fires would otherwise leave the runnable queued on the main
        // looper.
        handler.removeCallbacks(navigateRunnable)
        // Forwards the open_subscription flag this activity was started with, or false when it is
        // absent.
        startActivity(
            Intent(this, DashboardActivity::class.java).putExtra(
                "open_subscription",
                intent.getBooleanExtra("open_subscription", false)
            )
        )
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onDestroy() {
        // The handler uses the main looper, so a still-queued runnable would fire after this
        // activity is destroyed.
        handler.removeCallbacks(navigateRunnable)
        super.onDestroy()
    }

    /** Intentionally inert: keeps the user on the welcome screen until it auto-advances or is tapped. */
    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // no-op
    }

    companion object {
        /**
         * Time before auto-advancing to the dashboard when the user does not tap.
         */
        private const val SPLASH_DURATION_MS = 1500L
    }
}
