package ir.dordabex.customermanager

import android.content.Intent

/** Duplicate-customer clash: open the existing customer, or save anyway accepting the shared phone. */
internal class ClashPickHandler(
    private val viewLabel: String,
    private val activity: AddEditVehicleActivity,
    private val custId: Long
) : (String) -> Unit {
    override fun invoke(picked: String) {
        // Only an exact viewLabel match opens the customer, and this screen stays open; any other
        // pick saves anyway.
        if (picked == viewLabel) {
            activity.startActivity(
                Intent(activity, CustomerDetailActivity::class.java)
                    .putExtra("customer_id", custId)
            )
        } else {
            activity.form.acceptSharedPhone()
            activity.saveVehicle()
        }
    }
}
