/*
 * Accepts the shared phone, then saves the built customer only if the form's gate lets a save
 * begin.
 */
package ir.dordabex.customermanager

class SaveDuplicateAction(private val activity: AddEditCustomerActivity) : () -> Unit {
    override fun invoke() {
        activity.form.sharedPhoneOk = true
        if (activity.form.gate.begin()) activity.form.save(activity.buildCustomer(), true, true)
    }
}
