/*
 * A callback that calls GroupAccount.showRejected with the activity; it needs no token.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

class OpenRejectedAction(private val a: AppCompatActivity) : () -> Unit {
                override fun invoke() = GroupAccount.showRejected(a)
}
