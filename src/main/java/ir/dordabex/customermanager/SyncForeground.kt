package ir.dordabex.customermanager

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * حلقهٔ همگام‌سازی وقتی برنامه باز است.
 *
 * هر ۳ ثانیه بررسی می‌کند؛ pull هر ~۲۰ ثانیه، و اگر تغییر محلی در صف باشد فوراً ارسال می‌شود.
 * با stop() متوقف می‌شود.
 */
object SyncForeground {

    private const val TICK_MS = 3_000L           // بررسی هر ۳ ثانیه تا بارگذاری بلافاصلهٔ محلی باشد
    private const val PULL_EVERY_MS = 20_000L
    private const val BACKOFF_MS = 30_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun start(ctx: Context) {
        val appCtx = ctx.applicationContext
        if (job?.isActive == true) return          // در حال اجراست
        if (!SyncPrefs.isEnabled(appCtx)) return
        job = scope.launch {
            // Starting at 0 makes the first tick due for a sync at once.
            var lastPull = 0L
            /** اگر تلاش ناموفق بود، تا این زمان صبر کن تا سرور را پشت سر هم نزنیم. */
            var retryAt = 0L
            while (isActive) {
                val now = System.currentTimeMillis()
                if (SyncPrefs.isEnabled(appCtx) && now >= retryAt) {
                    val dueByTimer = now - lastPull  >= PULL_EVERY_MS
                    // همگام با سرور (pull) فقط هر ۲۰ ثانیه؛ اما اگر تغییر محلی در صف است، فوراً بفرست
                    if (dueByTimer || SyncEngine.pendingCount(appCtx) > 0) {
                        val outcome = SyncEngine.syncOnce(appCtx)
                        when (outcome) {
                            is SyncEngine.Outcome.Failed -> {
                                // شبکه/سرور موقت خراب: عقب‌نشینی ۳۰ ثانیه‌ای به‌جای تلاش هر ۳ ثانیه
                                retryAt = now + BACKOFF_MS
                            }
                            // These end the loop. job stays set but inactive, so a later start()
                            // launches it again.
                            SyncEngine.Outcome.NeedLogin,
                            SyncEngine.Outcome.Disabled,
                            is SyncEngine.Outcome.UpdateRequired -> return@launch   // دیگر چرخه نزن
                            else -> Unit
                        }
                        // Updated after failures too, so the 20 s timer runs from the last
                        // attempt, not the last success.
                        lastPull = now
                    }
                }
                delay(TICK_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
