/*
 * Routes the user's choice in the duplicate-plate dialog to a screen for the plate's existing
 * owner, then closes the vehicle form.
 */
package ir.dordabex.customermanager

import android.content.Intent

/** Plate already on a customer's vehicle: start an intake or an appointment for that vehicle, or open the customer; then finish. */
internal class PlateOwnerPickHandler(
    private val admission: String,
    private val activity: AddEditVehicleActivity,
    private val owner: DuplicateRules.PlateOwner,
    private val appointment: String
) : (String) -> Unit {
    override fun invoke(picked: String) {
        // The intake and appointment screens both receive the owner's customer and vehicle ids, so
        // that vehicle can be preselected.
        if (picked == admission) {
            activity.startActivity(
                Intent(activity, AddEditIntakeActivity::class.java)
                    .putExtra("customer_id", owner.customerId)
                    .putExtra("preselect_vehicle_id", owner.vehicleId)
            )
        } else if (picked == appointment) {
            activity.startActivity(
                Intent(activity, AddEditAppointmentActivity::class.java)
                    .putExtra("customer_id", owner.customerId)
                    .putExtra("preselect_vehicle_id", owner.vehicleId)
            )
        } else {
            // Any choice matching neither label opens the customer detail screen.
            activity.startActivity(
                Intent(activity, CustomerDetailActivity::class.java)
                    .putExtra("customer_id", owner.customerId)
            )
        }
        // Runs on every branch, so the form closes whichever screen opens.
        activity.finish()
    }
}
