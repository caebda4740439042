/*
 * Runs a background update check every six hours: each run skips silently when the database is a
 * downgrade or no manifest URL is configured, otherwise fetches the manifest on the IO dispatcher,
 * hands it to UpdateManager.record for evaluation, and posts a notification only for an Available
 * result. The schedule method enqueues this periodic worker.
 */
package ir.dordabex.customermanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Skipping returns success rather than failure, so WorkManager schedules no retry for
        // these cases.
        if (DatabaseVersionGuard.isDowngrade(ctx) || !UpdateManager.hasManifestUrl()) {
            return Result.success()
        }
        // The network fetch runs on Dispatchers.IO; record then evaluates the fetched result.
        val evaluated = UpdateManager.record(ctx, withContext(Dispatchers.IO) { UpdateManager.fetchManifest() })
        // Only Available is notified; every other outcome stays quiet in the background.
        if (evaluated is UpdateManager.Evaluated.Available) {
            UpdateManager.notifyIfNeeded(ctx, evaluated.pending)
        }
        return Result.success()
    }

    companion object {
        private const val NAME = "app_update_check"

        fun schedule(ctx: Context) {
            // KEEP leaves an already-enqueued schedule untouched, so repeated calls do not reset
            // the six-hour period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 6, TimeUnit.HOURS)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                    )
                    .build(),
            )
        }
    }
}
