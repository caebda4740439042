/*
 * Re-reads kilometre values for the vehicles the activity currently caches, through refreshKm.
 */
package ir.dordabex.customermanager

class CustomerDetailActivityRefreshVehicleKmLambda(private val activity: CustomerDetailActivity) {
    suspend operator fun invoke() = activity.refreshKm(activity.vehicleCache)
}
