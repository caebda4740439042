/*
 * Builds mileage-target text for each vehicle and passes the resulting map to the vehicle adapter.
 * For each vehicle with an available estimate, it merges unsent mileage reminders from the given
 * service records with pending reminders from the database. MileageTargets then works out the
 * targets from the estimate, these reminders and the interval.
 */
package ir.dordabex.customermanager

class CustomerDetailActivityRefreshTargetsLambda(private val vehicles: List<Vehicle>, private val activity: CustomerDetailActivity, private val estimates: Map<Long, MileagePredictor.Result>, private val records: List<ServiceRecord>, private val interval: Long) {
    suspend operator fun invoke() {
        // An empty vehicle list skips the database query completely.
        val pending = if (vehicles.isEmpty()) emptyList()
        else AppDatabase.getInstance(activity.application).serviceReminderDao().getPendingMileageFor(vehicles.map { it.id })

        val targetsMap = mutableMapOf<Long, String>()
        for (v in vehicles) {
            // A vehicle whose estimate is missing or not Available gets no entry in the map.
            val estimate = (estimates[v.id] as? MileagePredictor.Result.Available)?.estimate
                ?: continue
            // یادآورهای کیلومتری ثبت‌نشده‌ی سوابق به‌همراه موارد در انتظار پایگاه داده
            val refs = records
                .filter { it.vehicleId == v.id && !it.reminderSent && it.dueMileageKm > 0 && it.reminderMode in setOf("MILEAGE", "DATE_AND_MILEAGE") }
                .map { MileageTargets.Pending(ReminderRefs.serviceLabel(it).substringBefore("، ").trim(), it.dueMileageKm) } +
                pending.filter { it.vehicleId == v.id }
                    .map { MileageTargets.Pending(it.serviceName, it.dueMileageKm) }
            targetsMap[v.id] = MileageEstimates.targetsText(
                MileageTargets.targets(estimate, refs, interval)
            )
        }
        // The adapter receives the whole map at once, after every vehicle has been processed.
        activity.vehicleAdapter.setTargets(targetsMap)
    }
}
