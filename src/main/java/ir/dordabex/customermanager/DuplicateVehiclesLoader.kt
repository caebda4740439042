/*
 * Suspend call that reads the vehicles stored for the duplicate customer id from the vehicle DAO.
 */
package ir.dordabex.customermanager

class DuplicateVehiclesLoader(private val activity: AddEditCustomerActivity, private val duplicateId: Long) {
    suspend fun load(): List<Vehicle> =
        AppDatabase.getInstance(activity.application).vehicleDao().getForCustomerSync(duplicateId)
}
