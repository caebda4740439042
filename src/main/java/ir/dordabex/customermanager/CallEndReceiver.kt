package ir.dordabex.customermanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs when the phone state changes. On OFFHOOK it marks the call as answered;
 * on IDLE (call ended) it clears the interception state and shows a
 * post-call caller-ID notification, flagged with whether the call was answered.
 *
 * The caller-ID lookup runs on [Dispatchers.IO], with [goAsync] keeping the
 * receiver alive until it is done.
 */
class CallEndReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        // When the installed build is older than what created the on-disk
        // database, don't touch data we can't read.
        if (DatabaseVersionGuard.isDowngrade(context)) return

        if (!CallScreeningPrefs.isEnabled(context)) return

        // Only calls whose incoming number was recorded earlier are handled.
        val number = IncomingCallState.number(context)
        // A blank number means no call is being tracked.
        if (number.isBlank()) return

        // Stale guard: the recorded state can outlive the call that produced
        // it. A call can't realistically persist this long, so treat it as stale.
        if (System.currentTimeMillis() - IncomingCallState.timestamp(context) > MAX_CALL_AGE_MS) {
            IncomingCallState.clear(context)
            return
        }

        // Any other state, such as RINGING or a missing extra, is ignored.
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_OFFHOOK -> IncomingCallState.markAnswered(context)
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Read the answered flag before clear() so the notification still gets it.
                val answered = IncomingCallState.answered(context)
                IncomingCallState.clear(context)

                // The receiver's own context shouldn't be used once onReceive returns, so the
                // background work holds the application context.
                val appContext = context.applicationContext
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val info = CallerIdInfo.build(appContext, number)
                        CallerIdNotificationHelper.show(
                            appContext, number, info, true, answered
                        )
                    } catch (e: Exception) {
                        // A failed lookup just means no notification.
                    } finally {
                        // In finally so the pending result is always finished, even when the
                        // lookup throws.
                        pending.finish()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * 60 × 60,000 ms = 3,600,000 ms, so recorded state older than one hour counts as stale.
         */
        private const val MAX_CALL_AGE_MS = 60L * 60_000L
    }
}
