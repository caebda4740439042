/*
 * A callback that calls GroupAccount.showStaff with the held activity and token.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

class OpenStaffAction(private val a: AppCompatActivity, private val token: String) : () -> Unit {
        override fun invoke() = GroupAccount.showStaff(a, token)
}
