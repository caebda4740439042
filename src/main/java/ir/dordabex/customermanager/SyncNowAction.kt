/*
 * A callback that asks SyncWorker to start a sync and toasts at once that syncing began, without
 * waiting for any result.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

class SyncNowAction(private val a: AppCompatActivity) : () -> Unit {
        override fun invoke() {
            SyncWorker.kick(a)
            GroupAccount.toast(a, "همگام‌سازی شروع شد؛ چند ثانیه‌ی دیگر دوباره این‌جا را ببینید")
        }
}
