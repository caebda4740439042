package ir.dordabex.customermanager

import android.app.Activity
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * App-wide biometric lock.
 */
object AppLock {
    private const val PREFS = "app_lock"
    private const val KEY_ENABLED = "enabled"
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** Time in the background after which the app locks again. */
    private const val RELOCK_AFTER_MS = 30_000L

    /** Set before launching something outside the app; the next resume does not relock. */
    @Volatile private var expectingReturn = false

    /** Visible-activity count (started minus stopped). Zero means the app is in the background. */
    private var startedCount = 0

    /** Guards re-entry: onResume fires again while the prompt covers the activity. */
    private var prompting = false

    /**
     * Starts true, so the first resume of a fresh process prompts when the lock is enabled.
     */
    @Volatile private var locked = true

    /** When the app went to the background. Zero while it is in front. */
    private var backgroundAt: Long = 0L

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
        // Turning it on does not lock the current session.
        if (enabled) locked = false
    }

    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    fun onStopped() {
        // Clamped so a stop without a matching start cannot push the count negative.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        if (startedCount == 0) backgroundAt = System.currentTimeMillis()
    }

    fun onResumed(activity: Activity) {
        // A return from something the app launched itself does not relock; the flag
        // is consumed by the first resume after it was set.
        if (expectingReturn) {
            expectingReturn = false
        } else if (backgroundAt > 0L && System.currentTimeMillis() - backgroundAt > RELOCK_AFTER_MS) {
            locked = true
        }
        // Cleared on every resume, so moving between the app's own activities never counts as
        // background time.
        backgroundAt = 0L

        if (!isEnabled(activity) || !locked || prompting) return
        // The splash screen is never covered by the prompt.
        if (activity is SplashActivity) return
        // BiometricPrompt needs a FragmentActivity. Other activities stay unprompted.
        val fragmentActivity = activity as? FragmentActivity ?: return

        // The prompt is started on the next frame rather than directly in onResume.
        prompting = true
        fragmentActivity.window.decorView.post { authenticate(fragmentActivity) }
    }

    private fun authenticate(activity: FragmentActivity) {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    locked = false
                    prompting = false
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // locked stays true. Clearing prompting lets the next resume show the prompt
                    // again.
                    prompting = false
                    // Move the app to the background rather than finishing the activity.
                    if (
                        errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        // Any other end, such as a timeout, while the phone can still unlock.
                        (errorCode != BiometricPrompt.ERROR_CANCELED && isAvailable(activity))
                    ) {
                        activity.moveTaskToBack(true)
                    }
                    // A prompt cancelled as its screen leaves, or one that the phone has no lock
                    // for, leaves the screen up; the next resume prompts again.
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("قفل برنامه")
            .setSubtitle("با اثر انگشت، چهره یا رمز گوشی باز کنید")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }

    /** The next resume belongs to something the app itself launched. */
    fun expectReturn() {
        expectingReturn = true
    }

    fun onStarted() {
        // Pairs with onStopped. Every activity must report both for the background check to hold.
        startedCount++
    }
}
