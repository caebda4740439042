/*
 * A callback that runs confirmLogout with the held token inside the activity's lifecycle scope, so
 * the coroutine is cancelled if that lifecycle ends.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LogoutAction(private val a: AppCompatActivity, private val token: String) : () -> Unit {
        override fun invoke() {
            a.lifecycleScope.launch { confirmLogout(a, token) }
        }
}
