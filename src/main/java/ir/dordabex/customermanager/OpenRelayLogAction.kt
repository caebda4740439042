/*
 * A callback that delegates to GroupAccount.showRelayLog for the held activity, without a token.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

class OpenRelayLogAction(private val a: AppCompatActivity) : () -> Unit {
        override fun invoke() = GroupAccount.showRelayLog(a)
}
