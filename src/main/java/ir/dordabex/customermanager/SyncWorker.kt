package ir.dordabex.customermanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // اگر پایگاه‌داده downgrade شده باشد، همگام‌سازی انجام نمی‌شود.
        if (DatabaseVersionGuard.isDowngrade(applicationContext)) {
            // Success rather than failure, so WorkManager neither retries nor backs off while
            // downgraded.
            return Result.success()
        }
        SyncEngine.syncOnce(applicationContext)
        // The outcome of syncOnce is not inspected. Result.retry() is never returned, so later
        // passes come from the periodic run or a new kick.
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "group_sync_periodic"
        private const val NOW = "group_sync_now"

        private fun net() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)   // فقط وقتی اینترنت هست اجرا می‌شود
            .build()

        /** سینکِ دوره‌ای (~هر ۱۵ دقیقه؛ حداقلِ مجازِ اندروید) — فقط وقتی گروه فعال است. */
        fun schedule(ctx: Context) {
            if (!SyncPrefs.isEnabled(ctx)) return
            // 15 minutes is WorkManager's minimum periodic interval.
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(net()).build()
            // KEEP leaves already scheduled periodic work untouched, so repeated calls do not
            // reset its timer.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** سینکِ فوری — فقط وقتی گروه فعال است. */
        fun kick(ctx: Context) {
            if (!SyncPrefs.isEnabled(ctx)) return     // OFF → هیچ سینکی راه نمی‌افتد
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(net()).build()
            // APPEND_OR_REPLACE queues this run after a pending one. If that one failed or was
            // cancelled, it is replaced instead.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }

        /** هر دو کارِ سینک (دوره‌ای و فوری) را لغو می‌کند. */
        fun cancel(ctx: Context) {
            // SyncPrefs is left unchanged. Only the enabled check in schedule and kick prevents
            // new work.
            val wm = WorkManager.getInstance(ctx)
            wm.cancelUniqueWork(PERIODIC)
            wm.cancelUniqueWork(NOW)
        }
    }
}
