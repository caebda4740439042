/*
 * Opens the PIN reset screen for one staff member, passing the id and display name read from its
 * JSON. getString throws if either key is absent.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class OpenResetPinAction(
    private val activity: AppCompatActivity,
    private val token: String,
    private val staff: JSONObject,
) : () -> Unit {
    override fun invoke() {
        GroupAccount.showResetPin(
            activity,
            token,
            staff.getString("id"),
            staff.getString("display_name"),
        )
    }
}
