/*
 * Vehicle id, owning customer id and model from InsightsDao.vehicles.
 */
package ir.dordabex.customermanager

data class InsightVehicleRow(val id: Long, val customerId: Long, val model: String)
