/*
 * Reacts to customer spinner selections by recording the new customer on the activity, clearing
 * the form's vehicle and reloading that customer's vehicles.
 */
package ir.dordabex.customermanager

import android.view.View
import android.widget.AdapterView

class CustomerSelectionListener(
    private val activity: AddEditAppointmentActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions outside allCustomers, including negative ones, are ignored and change nothing.
        if (position >= 0 && 
            position < activity.allCustomers.size) {
            val newCustomerId = activity.allCustomers[position].id
            // Reselecting the same customer keeps the chosen vehicle; only a different id resets
            // vehicleId to 0 before vehicles reload.
            if (newCustomerId != activity.selectedCustomerId) {
                activity.selectedCustomerId = newCustomerId
                activity.form.vehicleId = 0L
                activity.loadVehiclesForCustomer(activity.selectedCustomerId)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
