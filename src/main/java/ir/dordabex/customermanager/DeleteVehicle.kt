/*
 * Deletes the given vehicle row through the app database DAO, suspending.
 */
package ir.dordabex.customermanager

internal suspend fun DiagBankActivity.deleteVehicle(item: DiagVehicle) =
    AppDatabase.getInstance(application).diagVehicleDao().delete(item)
