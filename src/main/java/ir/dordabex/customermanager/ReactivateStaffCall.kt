/*
 * A suspending function object that reactivates one staff member by its JSON id. The scope
 * argument is ignored, and any exception from the call reaches the caller.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ReactivateStaffCall(
    private val activity: AppCompatActivity,
    private val token: String,
    private val staff: JSONObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        WorkspaceApi.reactivateStaff(activity, token, staff.getString("id"))
    }
}
