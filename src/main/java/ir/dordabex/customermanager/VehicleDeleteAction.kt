/*
 * Deletes the vehicle through the activity's view model, then closes the vehicle screen.
 */
package ir.dordabex.customermanager

internal class VehicleDeleteAction(
    private val activity: AddEditVehicleActivity,
    private val vehicle: Vehicle
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.deleteVehicle(vehicle)
        activity.finish()
    }
}
