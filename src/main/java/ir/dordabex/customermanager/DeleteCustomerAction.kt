/*
 * Callback that asks the view model to delete the given customer, then closes the screen.
 */
package ir.dordabex.customermanager

class DeleteCustomerAction(
    private val activity: AddEditCustomerActivity,
    private val customer: Customer,
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.delete(customer)
        activity.finish()
    }
}
