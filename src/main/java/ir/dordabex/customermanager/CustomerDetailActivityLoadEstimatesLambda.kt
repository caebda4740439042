package ir.dordabex.customermanager

class CustomerDetailActivityLoadEstimatesLambda(private val activity: CustomerDetailActivity, private val vehicles: List<Vehicle>) {
    suspend operator fun invoke() {
        activity.refreshKm(vehicles)
        // Stored on the activity before the adapter and target refresh run, so both use this
        // result.
        activity.estimateCache = MileageEstimates.forVehiclesDetailed(activity, vehicles.map { it.id })
        activity.vehicleAdapter.setEstimates(activity.estimateCache)
        // پس از بارگیری، زمان رسیدن هر هدف را حساب کن
        activity.refreshVehicleTargets()
    }
}
