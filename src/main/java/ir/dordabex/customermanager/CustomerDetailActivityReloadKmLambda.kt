/*
 * Refreshes kilometres for the vehicles held in the activity's cache.
 */
package ir.dordabex.customermanager

class CustomerDetailActivityReloadKmLambda(private val activity: CustomerDetailActivity) {
    suspend operator fun invoke() = activity.refreshKm(activity.vehicleCache)
}
