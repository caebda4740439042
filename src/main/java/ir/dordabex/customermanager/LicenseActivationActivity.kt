/*
 * Builds a license-key screen in code and activates the key entered. onCreate lays out the
 * instructions, a key field prefilled with the stored key, a button, a progress bar and a result
 * line. The button calls activate, which asks for confirmation when a new key would cut unsent
 * sync changes off from their workshop. activateKey then stores the key, asks LicenseActivation to
 * check and register it, and branches on the outcome. An active license closes the screen, an
 * expired or suspended one goes to showLapsed, and any other outcome puts the earlier key back and
 * shows the message.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * فعال‌سازی لایسنس با کلید: کلید ذخیره و نزد سرور لایسنس بررسی می‌شود و این گوشی روی آن ثبت
 * می‌شود (LicenseActivation). برای اشتراک منقضی یا تعلیق‌شده، راه بعدی از ActivationRules می‌آید.
 * با «join_workshop» (راه‌اندازی: عضو یک تعمیرگاه) کلید تعمیرگاه گرفته و سپس ورود عضو باز می‌شود.
 */
class LicenseActivationActivity : AppCompatActivity() {

    /**
     * Its trimmed text is the key that activate reads; it is set in onCreate before any click can
     * happen.
     */
    private lateinit var keyEdit: TextInputEditText
    private lateinit var button: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops early when the activity is already finishing, so no views are built.
        if (isFinishing) return
        title = "فعال‌سازی لایسنس"
        // The join flag changes only the instruction text; activation runs the same way in both
        // cases.
        val join = intent.getBooleanExtra("join_workshop", false)

        val d = resources.displayMetrics.density
        // Converts 20 dp to pixels; for example, a density of 2.0 gives 40 px of padding.
        val pad = (20 * d).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(ContextCompat.getColor(this@LicenseActivationActivity, R.color.asa_bg))
        }
        root.addView(TextView(this).apply {
            text = if (join)
                "کلید لایسنس تعمیرگاه را از مدیر بگیرید و اینجا وارد کنید؛ سپس با نام و پین خودتان وارد شوید."
            else "کلید لایسنسی را که پس از خرید دریافت کرده‌اید وارد کنید تا اشتراک روی این گوشی فعال شود."
            textSize = 13f
            setLineSpacing(0f, 1.3f)
            setTextColor(ContextCompat.getColor(this@LicenseActivationActivity, R.color.asa_text_secondary))
        })
        keyEdit = TextInputEditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Prefills the stored key, or an empty field when there is none.
            setText(LicenseChecker.getLicenseKey(this@LicenseActivationActivity).orEmpty())
        }
        root.addView(TextInputLayout(this).apply {
            hint = "کلید لایسنس"
            addView(keyEdit)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (12 * d).toInt() })
        button = MaterialButton(this).apply {
            text = "فعال‌سازی"
            setOnClickListener { activate() }
        }
        root.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (12 * d).toInt() })
        progress = ProgressBar(this).apply { isIndeterminate = true; visibility = View.GONE }
        root.addView(progress)
        result = TextView(this).apply {
            textSize = 14f
            setLineSpacing(0f, 1.3f)
            setTextColor(ContextCompat.getColor(this@LicenseActivationActivity, R.color.asa_text_primary))
            setPadding(0, (12 * d).toInt(), 0, 0)
        }
        root.addView(result)

        setContentView(root)
        TopBar.install(this, "فعال‌سازی لایسنس", true)
    }

    private fun activate() {
        // Whitespace is trimmed, and an empty key is refused before anything is stored or sent.
        val key = keyEdit.text?.toString()?.trim().orEmpty()
        if (key.isEmpty()) {
            result.text = "کلید لایسنس را وارد کنید."
            return
        }
        // Captured before any change, so a refused key can be replaced by this earlier one.
        val old = LicenseChecker.getLicenseKey(this)
        lifecycleScope.launch {
            val syncOn = SyncPrefs.isEnabled(this@LicenseActivationActivity)
            // The count of unsent changes is read on IO only while sync is on; otherwise it is
            // taken as 0.
            val pending = if (syncOn) {
                withContext(Dispatchers.IO) { SyncEngine.pendingCount(this@LicenseActivationActivity) }
            } else 0
            // Unsent changes of a synced user would be cut off from their workshop by a new key.
            if (AccountContext.mustConfirmKeyChange(old, key, syncOn, pending)) {
                // The dialog callback is not a suspend function, so confirming starts a new
                // coroutine. Cancelling leaves the stored key untouched.
                GlassDialog.showConfirm(
                    this@LicenseActivationActivity,
                    "تغییر کلید لایسنس",
                    "${PersianDigits.of(pending)} تغییر هنوز به سرور نرسیده است. با کلید تازه، این تغییرها به تعمیرگاه قبلی نمی‌رسند. ادامه می‌دهید؟",
                    "ادامه",
                    "انصراف",
                ) { lifecycleScope.launch { activateKey(key, old) } }
            } else {
                activateKey(key, old)
            }
        }
    }

    private suspend fun activateKey(key: String, old: String?) {
        // The button stays disabled while the check runs, so a second tap cannot start a second
        // activation.
        button.isEnabled = false
        progress.visibility = View.VISIBLE
        result.text = ""
        // The new key is saved before the check, since checkAndRegister receives only the context
        // and a flag. The else branch below undoes this when the key is refused.
        LicenseChecker.setLicenseKey(this, key)
        // finally re-enables the button and hides the progress even if the check throws; the
        // exception still propagates.
        val outcome = try {
            LicenseActivation.checkAndRegister(this, registerRevoked = true)
        } finally {
            button.isEnabled = true
            progress.visibility = View.GONE
        }
        when (val license = outcome.license) {
            is LicenseChecker.Result.Active -> {
                // A device problem keeps the screen open and shows that message in place of the
                // success toast.
                LicenseActivation.deviceProblem(this, outcome)?.let {
                    result.text = it
                    return
                }
                Toast.makeText(this, "لایسنس فعال شد", Toast.LENGTH_LONG).show()
                // A group member signs in with their own name and PIN next.
                if (RoleGuard.needsLogin(this)) {
                    startActivity(Intent(this, WorkspaceLoginActivity::class.java))
                }
                // Closes this screen whether or not the login screen was opened.
                finish()
            }
            is LicenseChecker.Result.Expired -> showLapsed(key, "EXPIRED")
            is LicenseChecker.Result.Suspended -> showLapsed(key, "SUSPENDED")
            else -> {
                // A refused key is not kept: the earlier key, if any, comes back.
                if (old.isNullOrBlank()) LicenseChecker.clearLicense(this)
                else LicenseChecker.setLicenseKey(this, old)
                // Only Invalid, Revoked and NetworkError carry a message; any other result shows
                // the prompt to enter a key.
                result.text = when (license) {
                    is LicenseChecker.Result.Invalid -> license.message
                    is LicenseChecker.Result.Revoked -> license.message
                    is LicenseChecker.Result.NetworkError -> license.message
                    else -> "کلید لایسنس را وارد کنید."
                }
            }
        }
    }

    /** اشتراک منقضی یا تعلیق‌شده: پیام و راه بعدی از ActivationRules. */
    private fun showLapsed(key: String, status: String) {
        // A null rule ends here, and the result line stays empty because activateKey cleared it.
        val rule = ActivationRules.forInactive(
            status, LicenseChecker.getCachedPlanCode(this), DeviceManager.isRegistered(this)
        ) ?: return
        result.text = rule.message
        when (rule.action) {
            ActivationRules.Action.OPEN_AND_RENEW -> GlassDialog.showConfirm(
                this, "اشتراک", rule.message, "ورود به برنامه", "بستن"
            ) {
                // NEW_TASK with CLEAR_TASK drops the back stack, so the app restarts from the
                // splash screen with the request to open the subscription.
                startActivity(Intent(this, SplashActivity::class.java)
                    .putExtra(ActivationRules.EXTRA_OPEN_SUBSCRIPTION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            ActivationRules.Action.OWNER_LOGIN -> GlassDialog.showConfirm(
                this, "اشتراک", rule.message, "ورود مدیر یا شریک", "بستن"
            ) {
                // Opens owner or partner login over this screen, which stays open underneath.
                startActivity(Intent(this, WorkspaceLoginActivity::class.java)
                    .putExtra(ActivationRules.EXTRA_OPEN_SUBSCRIPTION, true))
            }
            ActivationRules.Action.CONTACT_SUPPORT -> GlassDialog.showConfirm(
                this, "اشتراک", rule.message, "پیام به پشتیبانی", "بستن"
            ) {
                // The support message is built from the key and the lapsed status.
                MessengerHelper.sendWhatsApp(
                    this, SupportHelper.SUPPORT_WHATSAPP_NUMBER, ActivationRules.supportMessage(key, status)
                )
            }
        }
    }
}
