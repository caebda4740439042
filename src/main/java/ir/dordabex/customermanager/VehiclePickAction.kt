/*
 * Acts on a row picked from the duplicate customer's list. The viewFile row opens that customer's
 * detail, and the newVehicle row starts the vehicle wizard for them. Any other row selects a
 * vehicle.
 */
package ir.dordabex.customermanager

import android.content.Intent

class VehiclePickAction(
    private val viewFile: String,
    private val activity: AddEditCustomerActivity,
    private val duplicateId: Long,
    private val newVehicle: String,
    private val vehicles: List<Vehicle>,
    private val vehicleRows: List<String>,
) : (String) -> Unit {
    override fun invoke(picked: String) {
        if (picked == viewFile) {
            activity.openDetail(duplicateId); activity.finish()
        } else if (picked == newVehicle) {
            activity.startActivity(
                activity.withAfter(
                    Intent(activity, AddEditVehicleActivity::class.java)
                        .putExtra("customer_id", duplicateId).putExtra("wizard", true)
                )
            )
            activity.finish()
        } else {
            // vehicleRows must hold the vehicles' labels in the same order.
            val vehicle = vehicles[vehicleRows.indexOf(picked)]
            val after = activity.after
            // A pending next step opens its form at once; otherwise a dialog offers the next step.
            if (after != null) {
                NextStepDialog.openForm(activity, after, duplicateId, vehicle.id)
                activity.finish()
            } else NextStepDialog.show(
                activity, duplicateId, vehicle.id,
                { activity.openDetail(duplicateId) },
                { activity.finish() })
        }
    }
}
