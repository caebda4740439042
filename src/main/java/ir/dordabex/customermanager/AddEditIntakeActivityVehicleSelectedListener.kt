/*
 * Maps a spinner selection to a vehicle, records its id on the form and, for a new intake, loads
 * that vehicle's last visit.
 */
package ir.dordabex.customermanager

import android.view.View
import android.widget.AdapterView

class AddEditIntakeActivityVehicleSelectedListener(
    private val activity: AddEditIntakeActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Rows before the vehicles are skipped by the offset; with an offset of 1, position 0
        // gives -1 and is ignored, position 1 gives vehicles[0].
        val index = position - activity.vehicleOffset
        if (index in activity.vehicles.indices) {
            activity.form.vehicleId = activity.vehicles[index].id
            // برای پذیرش جدید، اطلاعات آخرین مراجعهٔ این وسیله بارگذاری می‌شود.
            if (activity.intakeId == 0L) {
                activity.loadLastVisitInfo(activity.vehicles[index].id)
            }
        }
    }
    /**
     * Clearing the selection keeps the last chosen vehicle id.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
