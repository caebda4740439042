/*
 * Returns a callback that launches the deletion in the activity's lifecycle scope.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun DeleteVehicleAction(activity: DiagBankActivity, item: DiagVehicle): () -> Unit = {
  activity.lifecycleScope.launch { activity.deleteVehicle(item) }
}
