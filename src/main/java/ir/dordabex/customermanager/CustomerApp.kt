package ir.dordabex.customermanager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomerApp : Application(), Configuration.Provider {

    /**
     * WorkManager's settings where it starts on first use, i.e. when no androidx.startup provider
     * has started it before onCreate (a host that runs no content providers).
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * Changed only from lifecycle callbacks, which run on the main thread.
     */
    private var startedActivityCount = 0

    override fun onCreate() {
        super.onCreate()
        // اعمال زبان فارسی به کل اپ
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags("fa")
        )

        AppearancePrefs.applySaved(this)

        NotificationHelper.createChannel(this)

        // اگر دیتابیس از این نسخه جدیدتر باشد، بقیهٔ راه‌اندازی انجام نمی‌شود.
        if (DatabaseVersionGuard.isDowngrade(this)) {
            // With a newer database, only the locale, appearance and notification channel are set
            // up. Workers, lifecycle callbacks and the catalog refresh are all skipped.
            return
        }

        // ارتقای نشست قدیمی پیش از زمان‌بندی همگام‌سازی.
        migrateSessionR2()

        scheduleReminderWork()
        // لغو کار هفتگی قدیمی همگام‌سازی تعطیلات.
        WorkManager.getInstance(this).cancelUniqueWork("holiday_sync_weekly")
        SyncWorker.schedule(this)
        UpdateCheckWorker.schedule(this)
        AppointmentReminderScheduler.rescheduleAll(this)
        registerAutoBackupOnExit()

        // بررسی نقش، مدیریت به‌روزرسانی، نشان نوار بالا و قفل برنامه در چرخهٔ عمر هر فعالیت.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // The second argument tells RoleGuard whether the activity is being recreated from
                // saved state.
                RoleGuard.onActivityCreated(activity, savedInstanceState != null)
            }
            override fun onActivityResumed(activity: Activity) {
                RoleGuard.onActivityResumed(activity)
                UpdateManager.onActivityResumed(activity)
                TopBar.refreshBadge(activity)
                AppLock.onResumed(activity)
            }
            override fun onActivityStarted(activity: Activity) { AppLock.onStarted() }
            override fun onActivityStopped(activity: Activity) { AppLock.onStopped() }
            override fun onActivityPaused(activity: Activity) { UpdateManager.onActivityPaused(activity) }
            override fun onActivityDestroyed(activity: Activity) {
                UpdateManager.onActivityDestroyed(activity)
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })

        // This scope is not tied to any lifecycle, so the refresh runs alongside the rest of
        // startup and is never cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            PeriodicServiceCatalog.refresh(this@CustomerApp)
        }
    }

    private fun registerAutoBackupOnExit() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                startedActivityCount += 1
                // همگام‌سازی پیش‌زمینه تا رفتن کامل برنامه به پس‌زمینه فعال می‌ماند
                SyncForeground.start(this@CustomerApp)
            }
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                startedActivityCount -= 1
                // Fires each time the started-activity count falls to zero, so every move to the
                // background stops foreground sync, pushes the queue and writes a backup.
                if (startedActivityCount <= 0) {
                    // هیچ فعالیتی دیده نمی‌شود: توقف همگام‌سازی پیش‌زمینه، ارسال صف و پشتیبان خودکار
                    SyncForeground.stop()
                    SyncWorker.kick(this@CustomerApp)
                    performAutoBackup()
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun performAutoBackup() {
        CoroutineScope(Dispatchers.IO).launch {
            // Backup runs off the main thread, and its failures never reach the app.
            try {
                BackupSafety.writeAutoBackup(this@CustomerApp)
            } catch (e: Exception) {
                // خطای پشتیبان‌گیری نادیده گرفته می‌شود.
            }
        }
    }

    private fun migrateSessionR2() {
        // Runs only for a session that has a token but no member id. The last member and outbox
        // owner are filled with a name-based id only when unset, so queued work keeps an owner
        // after the session ends.
        if (WorkspacePrefs.token(this) == null || WorkspacePrefs.memberId(this) != null) return

        val displayName = WorkspacePrefs.displayName(this)
        if (SyncPrefs.lastMemberId(this) == null) {
            SyncPrefs.setLastMember(
                this,
                "name:$displayName",
                displayName,
                WorkspacePrefs.role(this),
            )
        }
        if (SyncPrefs.outboxOwner(this) == null) {
            SyncPrefs.setOutboxOwner(this, "name:$displayName", displayName)
        }

        // نشست بدون شناسهٔ عضو بسته می‌شود تا کاربر دوباره وارد شود.
        WorkspacePrefs.endSession(this, "APP_UPDATED_RELOGIN")
    }

    private fun scheduleReminderWork() = ReminderWorkScheduler.ensureScheduled(this)
}
