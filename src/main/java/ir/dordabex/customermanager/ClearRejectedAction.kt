/*
 * A Boolean callback that starts clearing rejected changes through SyncEngine on the IO
 * dispatcher, tied to the activity's lifecycle scope, and returns true right away, before that
 * work finishes.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClearRejectedAction(private val a: AppCompatActivity) : () -> Boolean {
                override fun invoke(): Boolean {
                    a.lifecycleScope.launch(Dispatchers.IO) {
                        // Any exception from the clear is swallowed, so a failure leaves no trace
                        // for the user.
                        try { SyncEngine.clearRejected(a) } catch (_: Exception) {}
                    }
                    return true
                }
}
