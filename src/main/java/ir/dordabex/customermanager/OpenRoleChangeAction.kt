/*
 * Opens the role change screen for one staff member, passing the id and display name from its JSON
 * along with the role given at construction.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class OpenRoleChangeAction(
    private val activity: AppCompatActivity,
    private val token: String,
    private val staff: JSONObject,
    private val role: String,
) : () -> Unit {
    override fun invoke() {
        GroupAccount.showRoleChange(
            activity,
            token,
            staff.getString("id"),
            staff.getString("display_name"),
            role,
        )
    }
}
