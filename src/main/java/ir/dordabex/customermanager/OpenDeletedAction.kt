/*
 * A callback holding an activity and token that hands both to GroupAccount.showDeleted.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

class OpenDeletedAction(private val a: AppCompatActivity, private val token: String) : () -> Unit {
        override fun invoke() = GroupAccount.showDeleted(a, token)
}
