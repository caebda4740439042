/*
 * Stores the vehicle chosen in the spinner as the form's vehicleId, translating spinner positions
 * into indexes of the selected customer's vehicles.
 */
package ir.dordabex.customermanager

import android.view.View
import android.widget.AdapterView

class VehicleSelectionListener(
    private val activity: AddEditAppointmentActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions below vehicleOffset give a negative index and leave vehicleId unchanged; for
        // example, with an offset of 1, position 3 selects vehicle index 2.
        val vehicleIndex = position - activity.vehicleOffset
        if (vehicleIndex >= 0 && 
            vehicleIndex < activity.vehiclesForSelectedCustomer.size) {
            activity.form.vehicleId =
                activity.vehiclesForSelectedCustomer[vehicleIndex].id
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
