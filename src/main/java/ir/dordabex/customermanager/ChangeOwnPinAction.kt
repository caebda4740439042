/*
 * Wraps an activity and token as a no-argument callback that calls GroupAccount.showChangeOwnPin
 * with both.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

class ChangeOwnPinAction(private val a: AppCompatActivity, private val token: String) : () -> Unit {
        override fun invoke() = GroupAccount.showChangeOwnPin(a, token)
}
